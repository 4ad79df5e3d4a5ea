package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Stand-in for an open screen: the top inventory, then the player's inventory below it. Raw
 * slots count the top first, then the bottom's storage rows (9-35) and last the hotbar (0-8).
 */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final String title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public String getTitle() { return title; }
    public int countSlots() { return top.getSize() + 36; }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    /**
     * A raw slot outside the view throws here, while Bukkit instead drops a non-null item at the
     * player.
     */
    public void setItem(int rawSlot, ItemStack item) { getInventory(rawSlot).setItem(convertSlot(rawSlot), item); }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        if (rawSlot < top.getSize()) {
            switch (top.getType()) {
                case WORKBENCH: case CRAFTING: return rawSlot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                case SMITHING: return rawSlot == 3 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                // Furnace slot 1 reads as CRAFTING here, while Bukkit reports it as FUEL.
                case ANVIL: case FURNACE: case BLAST_FURNACE: case SMOKER:
                    return rawSlot == 2 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                default: return InventoryType.SlotType.CONTAINER;
            }
        }
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }
}
