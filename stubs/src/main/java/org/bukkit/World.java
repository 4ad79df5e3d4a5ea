package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for a world: blocks (air until set), chunks loaded on first use, entities and game
 * rules. No terrain is generated and nothing moves by itself.
 */
public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location loc) { return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new Chunk(this, x, z));
    }

    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(((long) x << 32) ^ (z & 0xffffffffL)); }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    /** The stand-in keeps every chunk it has loaded, so this setting changes nothing. */
    public void setKeepSpawnInMemory(boolean keep) {}

    /** No rule runs in the stand-in world (no mobs spawn, time stands), so a rule is taken and not kept. */
    public <T> boolean setGameRule(GameRule<T> rule, T value) { return true; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    /** Entity side: an entity enters or leaves this world. */
    public void addEntity(Entity entity) { entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz) {
                found.add(e);
            }
        }
        return found;
    }

    /** A dropped item can be picked up after 10 ticks, as a server drop. */
    public Item dropItem(Location loc, ItemStack item) {
        Item drop = new Item(loc.clone(), item.clone());
        drop.setPickupDelay(10);
        addEntity(drop);
        return drop;
    }

    /** A spawned mob fires CreatureSpawnEvent and is removed again when that is cancelled. */
    public Entity spawnEntity(Location loc, EntityType type) {
        LivingEntity mob = new LivingEntity(type, loc.clone());
        addEntity(mob);
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.CUSTOM);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) mob.remove();
        return mob;
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {}
}
