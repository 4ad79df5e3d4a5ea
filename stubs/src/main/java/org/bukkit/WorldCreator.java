package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** Stand-in for WorldCreator: the name of a world to create. Stand-in worlds generate no terrain, so the generator is not run. */
public class WorldCreator {
    private final String name;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    public WorldCreator generator(ChunkGenerator generator) { return this; }
}
