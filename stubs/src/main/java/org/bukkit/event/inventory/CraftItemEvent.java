package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** Stand-in for CraftItemEvent: a click that takes a crafting result (InventoryClickEvent handlers see it too). */
public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(Recipe recipe, InventoryView view, InventoryType.SlotType type, int slot, ClickType click) {
        super(view, type, slot, click);
    }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
