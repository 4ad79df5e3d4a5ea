package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for PlayerDropItemEvent: a player throws an item out. */
public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /**
     * The item is ignored, whereas Bukkit's getItemDrop returns it.
     */
    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
    }
}
