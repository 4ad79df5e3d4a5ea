// Replacement written for the stand-in server, not the real CuriosPaper: one mob drop of a custom item.
package org.bg52.curiospaper.data;

/**
 * A drop for one entity type: a chance per death and an amount range. With the model enabled, the
 * mob also wears the item's model (material, item model, custom model data) from its spawn.
 */
public class MobDropData {

    private final String entityType;
    private final double chance;
    private final int minAmount;
    private final int maxAmount;
    private boolean modelEnabled;
    private String modelItem;
    private String modelItemModel;
    private Integer modelCustomModelData;

    public MobDropData(String entityType, double chance, int minAmount, int maxAmount) {
        this.entityType = entityType;
        this.chance = chance;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
    }

    public String getEntityType() { return entityType; }
    public double getChance() { return chance; }
    public int getMinAmount() { return minAmount; }
    public int getMaxAmount() { return maxAmount; }
    public boolean isModelEnabled() { return modelEnabled; }
    public void setModelEnabled(boolean modelEnabled) { this.modelEnabled = modelEnabled; }
    public String getModelItem() { return modelItem; }
    public void setModelItem(String modelItem) { this.modelItem = modelItem; }
    public String getModelItemModel() { return modelItemModel; }
    public void setModelItemModel(String modelItemModel) { this.modelItemModel = modelItemModel; }
    public Integer getModelCustomModelData() { return modelCustomModelData; }
    /** Null clears it. */
    public void setModelCustomModelData(Integer modelCustomModelData) { this.modelCustomModelData = modelCustomModelData; }
}
