// Stand-in for the game's vertex format: named attributes, interleaved in order.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.lwjgl.opengl.GL33C;

public class VertexFormat {
    public enum Mode { TRIANGLES }

    /** One attribute: components, GL type, bytes it takes (padding included), normalized or integer. */
    public record Element(String name, int count, int type, int bytes, boolean normalized, boolean integer) {
    }

    private final List<Element> elements;

    public VertexFormat(Element... elements) {
        this.elements = List.of(elements);
    }

    public List<String> getElementAttributeNames() {
        return elements.stream().map(Element::name).toList();
    }

    public int getVertexSize() {
        return elements.stream().mapToInt(Element::bytes).sum();
    }

    /** Points attribute n at element n of the bound array buffer. */
    public void setupBufferState() {
        long offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            var element = elements.get(i);
            GL33C.glEnableVertexAttribArray(i);
            if (element.integer()) {
                GL33C.glVertexAttribIPointer(i, element.count(), element.type(), getVertexSize(), offset);
            } else {
                GL33C.glVertexAttribPointer(i, element.count(), element.type(), element.normalized(), getVertexSize(), offset);
            }
            offset += element.bytes();
        }
    }
}
