package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for a smithing table: template 0, base 1, addition 2, result 3. */
public class SmithingInventory extends Inventory {
    public SmithingInventory() {
        super(InventoryType.SMITHING, 4, null, "Upgrade Gear");
    }

    public ItemStack getInputTemplate() { return getItem(0); }
    public ItemStack getInputEquipment() { return getItem(1); }
    public ItemStack getInputMineral() { return getItem(2); }
    public ItemStack getResult() { return getItem(3); }
    public void setResult(ItemStack result) { setItem(3, result); }
}
