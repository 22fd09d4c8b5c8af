// Stand-in for the game's camera: it stays at the origin.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position = new Vec3(0, 0, 0);

    public Vec3 getPosition() {
        return position;
    }
}
