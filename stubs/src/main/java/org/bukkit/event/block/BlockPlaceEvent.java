package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Stand-in for BlockPlaceEvent: a player places the item in one hand as a block. */
public class BlockPlaceEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    private final ItemStack itemInHand;
    private final Player player;
    private final EquipmentSlot hand;

    /**
     * The placed block is not kept, whereas Bukkit's event returns it from getBlockPlaced.
     */
    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player, EquipmentSlot hand) {
        this.itemInHand = itemInHand;
        this.player = player;
        this.hand = hand;
    }

    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public EquipmentSlot getHand() { return hand; }
}
