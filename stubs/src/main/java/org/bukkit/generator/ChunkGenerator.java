package org.bukkit.generator;

import java.util.Random;

import org.bukkit.World;

/** Stand-in for ChunkGenerator. The stand-in world generates no terrain, so chunk data stays empty. */
public abstract class ChunkGenerator {
    /** Stand-in for the chunk data a generator fills (an interface in the real API). */
    public static class ChunkData {}

    /** Stand-in for the biome grid handed to the generator (an interface in the real API). */
    public static class BiomeGrid {}

    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
        return createChunkData(world);
    }

    protected final ChunkData createChunkData(World world) {
        return new ChunkData();
    }
}
