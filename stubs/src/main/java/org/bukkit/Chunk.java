package org.bukkit;

/** Stand-in for a loaded chunk of a world; a world hands out one object per chunk. */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private boolean forceLoaded;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isForceLoaded() { return forceLoaded; }
    public void setForceLoaded(boolean forced) { this.forceLoaded = forced; }
}
