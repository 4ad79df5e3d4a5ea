package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** Stand-in for a block state: a snapshot of a block, written back by update(). */
public class BlockState {
    protected final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public Material getType() { return block.getType(); }
    public Location getLocation() { return block.getLocation(); }

    public boolean update() { return true; }
}
