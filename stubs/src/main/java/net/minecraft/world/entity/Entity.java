// Stand-in for Minecraft's Entity: where it is, which way it looks, and what it rides.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public abstract class Entity {
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Sets the position of this entity alone. */
    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves this entity, and everything riding it along with it. */
    public void teleportTo(double x, double y, double z) {
        double dx = x - this.x, dy = y - this.y, dz = z - this.z;
        moveTo(x, y, z);
        for (Entity p : passengers) p.teleportTo(p.x + dx, p.y + dy, p.z + dz);
    }

    public boolean startRiding(Entity vehicle) {
        // Here an entity that already rides anything gets false; the game's startRiding dismounts
        // it from a different vehicle first and then mounts it.
        if (this.vehicle != null || vehicle == this) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public Entity getRootVehicle() {
        return vehicle == null ? this : vehicle.getRootVehicle();
    }
}
