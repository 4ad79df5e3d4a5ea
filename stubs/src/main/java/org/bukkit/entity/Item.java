package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a dropped item entity: its stack and the ticks until it can be picked up. */
public class Item extends Entity {
    private ItemStack stack;
    private int pickupDelay;

    public Item(Location location, ItemStack stack) {
        super(UUID.randomUUID(), EntityType.ITEM, location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack stack) { this.stack = stack; }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int delay) { this.pickupDelay = delay; }
}
