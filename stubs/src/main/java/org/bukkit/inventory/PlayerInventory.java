package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Stand-in for a player's inventory: hotbar 0-8, storage 9-35, armour 36-39 and off hand 40. */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, 41, null, "Inventory");
    }

    @Override
    protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return heldSlot; }
    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }

    /** Never null: an empty hand holds air. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
}
