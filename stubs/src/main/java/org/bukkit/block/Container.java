package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Stand-in for a container block's state; its inventory is the placed block's own. */
public class Container extends BlockState {
    public Container(Block block) { super(block); }

    public Inventory getInventory() { return block.inventory; }
}
