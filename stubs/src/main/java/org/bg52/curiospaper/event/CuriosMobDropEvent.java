// Replacement written for the stand-in server, not the real CuriosPaper: a mob drops a custom item.
package org.bg52.curiospaper.event;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired for each custom item a dying mob drops. A model or custom model data set here is applied
 * to the item afterwards; null leaves the item's own.
 */
public class CuriosMobDropEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    private final LivingEntity entity;
    private final String customItemId;
    private final ItemStack item;
    private String itemModel;
    private Integer customModelData;

    public CuriosMobDropEvent(LivingEntity entity, String customItemId, ItemStack item) {
        this.entity = entity;
        this.customItemId = customItemId;
        this.item = item;
    }

    public LivingEntity getEntity() { return entity; }
    public String getCustomItemId() { return customItemId; }
    public ItemStack getItem() { return item; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer customModelData) { this.customModelData = customModelData; }
}
