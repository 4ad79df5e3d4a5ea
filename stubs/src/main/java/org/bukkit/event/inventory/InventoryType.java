package org.bukkit.event.inventory;

/** Stand-in for InventoryType: the kinds of inventory the stand-in server opens. */
public enum InventoryType {
    CHEST, PLAYER, CRAFTING, WORKBENCH, FURNACE, BLAST_FURNACE, SMOKER, ANVIL, SMITHING;

    /** What a slot of a screen is for. */
    public enum SlotType {
        RESULT, CRAFTING, CONTAINER, QUICKBAR, OUTSIDE
    }
}
