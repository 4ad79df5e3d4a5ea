// Replacement written for the stand-in server, not the real CuriosPaper: a worn item shows its model.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a player equips an item that has a worn-model setting. It starts with the configured
 * model; what it holds after the listeners is what the worn item shows.
 */
public class CuriosModelEquipEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    private final Player player;
    private final ItemStack curiosityStack;
    private String itemModel;
    private Integer customModelData;

    public CuriosModelEquipEvent(Player player, ItemStack curiosityStack, String itemModel, Integer customModelData) {
        this.player = player;
        this.curiosityStack = curiosityStack;
        this.itemModel = itemModel;
        this.customModelData = customModelData;
    }

    public Player getPlayer() { return player; }
    public ItemStack getCuriosityStack() { return curiosityStack; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer customModelData) { this.customModelData = customModelData; }
}
