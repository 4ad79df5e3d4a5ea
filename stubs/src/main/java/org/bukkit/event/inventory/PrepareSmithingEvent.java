package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** Stand-in for PrepareSmithingEvent: a smithing table's inputs changed; the result set here is shown. */
public class PrepareSmithingEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareSmithingEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    @Override
    public SmithingInventory getInventory() { return (SmithingInventory) super.getInventory(); }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
