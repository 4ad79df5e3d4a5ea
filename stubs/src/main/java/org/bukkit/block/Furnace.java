package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

/** Stand-in for a furnace, blast furnace or smoker state. Nothing burns: burn time stays as set. */
public class Furnace extends Container {
    public Furnace(Block block) { super(block); }

    @Override
    public FurnaceInventory getInventory() { return (FurnaceInventory) block.inventory; }

    public short getBurnTime() { return getInventory().burnTime; }
    public void setBurnTime(short burnTime) { getInventory().burnTime = burnTime; }
}
