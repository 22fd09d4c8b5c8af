package com.wf.gemrender.direct;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Guest copies deferred per pass while a shader pack is active, for the pack's own passes to draw. */
public final class DirectGuest {
    /**
     * Each pass's list is created on its first defer and removed by take.
     */
    private static final Map<DirectPass, List<Batch>> DEFERRED = new EnumMap<>(DirectPass.class);
    /**
     * This starts false, so defer refuses every batch until the host reports an active pack.
     */
    private static boolean packActive;

    private DirectGuest() {}

    /** One draw of a guest copy. */
    public interface Batch {
        Material material();

        /** The GL texture the copy samples. */
        int texture();

        /** Binds the copy's own data and draws it with the program in use. */
        void draw();
    }

    public record Material(boolean blended, float alphaCutoff, boolean doubleSided) {
    }

    /** The host says whether a shader pack is active; batches deferred before it went away are dropped. */
    public static void packActive(boolean active) {
        packActive = active;
        if (!active) DEFERRED.clear();
    }

    /** Defers the batch to the pack's pass; {@code false} when no pack is active. */
    public static boolean defer(DirectPass pass, Batch batch) {
        if (!packActive) return false;
        // Batches are drawn in the order they were deferred.
        DEFERRED.computeIfAbsent(pass, key -> new ArrayList<>()).add(batch);
        return true;
    }

    /** Takes the batches deferred to the pass since it last ran. */
    public static List<Batch> take(DirectPass pass) {
        // Removing the list means the next take sees only later batches. A pass with none gets an
        // immutable empty list.
        var batches = DEFERRED.remove(pass);
        return batches == null ? List.of() : batches;
    }
}
