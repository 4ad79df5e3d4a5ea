package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for InventoryDragEvent: the cursor stack spread over several raw slots. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> slots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(view);
        this.oldCursor = oldCursor;
        this.slots = slots;
    }

    public ItemStack getOldCursor() { return oldCursor.clone(); }
    public Map<Integer, ItemStack> getNewItems() { return slots; }
    public Set<Integer> getRawSlots() { return slots.keySet(); }
}
