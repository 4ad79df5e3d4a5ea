package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for a furnace's inventory: smelting 0, fuel 1, result 2, and the block's burn time. */
public class FurnaceInventory extends Inventory {
    /** Block side: the burn time Furnace reads and sets. */
    public short burnTime;

    public FurnaceInventory(InventoryType type) {
        super(type, 3, null, type == InventoryType.FURNACE ? "Furnace" : type == InventoryType.SMOKER ? "Smoker" : "Blast Furnace");
    }

    public ItemStack getSmelting() { return getItem(0); }
    public ItemStack getResult() { return getItem(2); }
}
