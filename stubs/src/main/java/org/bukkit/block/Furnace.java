package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

/** Stand-in for a furnace, blast furnace or smoker state. Nothing burns in the stand-in, so no fuel is ever burning. */
public class Furnace extends Container {
    public Furnace(Block block) { super(block); }

    @Override
    public FurnaceInventory getInventory() { return (FurnaceInventory) block.inventory; }

    public short getBurnTime() { return 0; }
}
