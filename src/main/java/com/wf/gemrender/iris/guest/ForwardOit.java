package com.wf.gemrender.iris.guest;

import java.util.regex.Pattern;

import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.jetbrains.annotations.Nullable;

/**
 * A pack program's opt-in to order-independent transparency, written in its fragment stage as a
 * pack option: {@code const int gemrenderOitSets = 2;} asks for two coefficient sets of four depth
 * bins each. {@code buffers} is the number of draw buffers the program writes.
 */
record ForwardOit(int sets, int buffers) {
    /**
     * Only a positive count with no leading zero opts in, so 0 or -1 do not. A count past int
     * range makes parseInt throw.
     */
    private static final Pattern OPT_IN = Pattern.compile("\\bconst\\s+int\\s+gemrenderOitSets\\s*=\\s*([1-9]\\d*)\\s*;");

    /** The program's layout, or {@code null} when it does not opt in. */
    @Nullable
    static ForwardOit of(ProgramSource source) {
        var optIn = OPT_IN.matcher(source.getFragmentSource());
        // Only the first match counts. buffers is the length of the program's draw-buffer list.
        return optIn.find() ? new ForwardOit(Integer.parseInt(optIn.group(1)), source.getDirectives().getDrawBuffers().length)
                : null;
    }
}
