package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in for PrepareItemCraftEvent: a crafting grid changed and its result is being decided. */
public class PrepareItemCraftEvent extends InventoryEvent {
    private final boolean repair;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        super(view);
        this.repair = isRepair;
    }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }

    public boolean isRepair() { return repair; }
}
