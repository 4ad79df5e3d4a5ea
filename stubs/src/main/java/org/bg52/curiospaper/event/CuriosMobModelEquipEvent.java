// Replacement written for the stand-in server, not the real CuriosPaper: a spawning mob wears a model.
package org.bg52.curiospaper.event;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a mob spawns wearing the model of a custom item it may drop. It starts with the drop's
 * configured model; what it holds after the listeners is what the mob shows.
 */
public class CuriosMobModelEquipEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    private final LivingEntity entity;
    private final String itemId;
    private String itemModel;
    private Integer customModelData;

    public CuriosMobModelEquipEvent(LivingEntity entity, String itemId, String itemModel, Integer customModelData) {
        this.entity = entity;
        this.itemId = itemId;
        this.itemModel = itemModel;
        this.customModelData = customModelData;
    }

    public LivingEntity getEntity() { return entity; }
    public String getItemId() { return itemId; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer customModelData) { this.customModelData = customModelData; }
}
