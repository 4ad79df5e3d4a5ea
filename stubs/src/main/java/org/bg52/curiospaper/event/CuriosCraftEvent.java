// Replacement written for the stand-in server, not the real CuriosPaper: a custom item recipe matched.
package org.bg52.curiospaper.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a crafting or smithing grid matches a recipe of a custom item, before the result is
 * shown. Listeners may change the result stack in place; it then becomes the grid's result.
 */
public class CuriosCraftEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    private final ItemStack result;
    private final Inventory inventory;
    private final String itemId;

    public CuriosCraftEvent(ItemStack result, Inventory inventory, String itemId) {
        this.result = result;
        this.inventory = inventory;
        this.itemId = itemId;
    }

    public ItemStack getResult() { return result; }
    public Inventory getInventory() { return inventory; }
    public String getItemId() { return itemId; }
}
