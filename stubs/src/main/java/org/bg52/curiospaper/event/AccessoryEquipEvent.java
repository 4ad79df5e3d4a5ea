// Replacement written for the stand-in server, not the real CuriosPaper: a worn slot changed.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Fired after an item is put into, or taken out of (item null), one of a player's worn slots. */
public class AccessoryEquipEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    private final Player player;
    private final String slotType;
    private final ItemStack item;

    public AccessoryEquipEvent(Player player, String slotType, ItemStack item) {
        this.player = player;
        this.slotType = slotType;
        this.item = item;
    }

    public Player getPlayer() { return player; }
    public String getSlotType() { return slotType; }
    public ItemStack getItem() { return item; }
}
