package org.bukkit;

/** Stand-in for GameRule: a named world setting of one value type. */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");

    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
}
