package org.bukkit.inventory;

/** Stand-in for EquipmentSlot. */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
