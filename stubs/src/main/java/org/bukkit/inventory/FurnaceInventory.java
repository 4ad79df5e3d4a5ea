package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for a furnace's inventory: smelting 0, fuel 1, result 2. */
public class FurnaceInventory extends Inventory {
    public FurnaceInventory(InventoryType type) {
        // The holder is always null here, unlike a real furnace block's inventory.
        super(type, 3, null, type == InventoryType.FURNACE ? "Furnace" : type == InventoryType.SMOKER ? "Smoker" : "Blast Furnace");
    }

    public ItemStack getSmelting() { return getItem(0); }
    public ItemStack getResult() { return getItem(2); }
}
