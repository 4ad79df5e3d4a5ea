package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** Stand-in for WorldCreator: the name and generator of a world to create. */
public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public ChunkGenerator generator() { return generator; }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }
}
