package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;

/**
 * Stand-in for a block: its type and, for containers and jukeboxes, the block's own inventory and
 * record, which survive between getState() calls as a tile entity does.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    Inventory inventory;
    Material record;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return type; }

    public void setType(Material type) { setType(type, true); }

    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        this.record = null;
        switch (type) {
            case FURNACE: inventory = new FurnaceInventory(InventoryType.FURNACE); break;
            case BLAST_FURNACE: inventory = new FurnaceInventory(InventoryType.BLAST_FURNACE); break;
            case SMOKER: inventory = new FurnaceInventory(InventoryType.SMOKER); break;
            case CHEST: inventory = new Inventory(InventoryType.CHEST, 27, null, "Chest"); break;
            default: inventory = null;
        }
    }

    /** A snapshot typed by the block: Furnace, Container, Jukebox or a plain state. */
    public BlockState getState() {
        if (inventory instanceof FurnaceInventory) return new Furnace(this);
        if (inventory != null) return new Container(this);
        if (type == Material.JUKEBOX) return new Jukebox(this);
        return new BlockState(this);
    }
}
