// Replacement written for the stand-in server, not the real CuriosPaper: a crafted item takes over a source item.
package org.bg52.curiospaper.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Fired by a plug-in whose recipe turns a source item (for example a lower tier) into a result,
 * so listeners can carry the source's data over onto the result.
 */
public class CuriosRecipeTransferEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    private final Inventory inventory;
    private final ItemStack result;
    private final ItemStack source;
    private boolean cancelled;

    public CuriosRecipeTransferEvent(Inventory inventory, ItemStack result, ItemStack source) {
        this.inventory = inventory;
        this.result = result;
        this.source = source;
    }

    public Inventory getInventory() { return inventory; }
    public ItemStack getResult() { return result; }
    public ItemStack getSource() { return source; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
