package org.bukkit.inventory;

/** The owner of an inventory; the plug-in implements it for its screens. */
public interface InventoryHolder {
    Inventory getInventory();
}
