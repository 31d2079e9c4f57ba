// Stand-in for the Bukkit API: a place in a world.
package org.bukkit;

import org.bukkit.block.Block;

public class Location {

    private final World world;
    /**
     * Unlike Bukkit, this stub cannot change x or z; it has only setY.
     */
    private final double x;
    private double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public void setY(double y) {
        this.y = y;
    }

    public Location toBlockLocation() {
        return new Location(world, getBlockX(), getBlockY(), getBlockZ());
    }
}
