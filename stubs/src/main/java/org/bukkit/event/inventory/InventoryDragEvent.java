package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for InventoryDragEvent: the cursor stack spread over several raw slots. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> slots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(view);
        this.slots = slots;
    }

    public Map<Integer, ItemStack> getNewItems() { return slots; }
}
