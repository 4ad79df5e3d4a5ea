// Replacement written for the stand-in server, not the real CuriosPaper: one custom item's definition.
package org.bg52.curiospaper.data;

import java.util.ArrayList;
import java.util.List;

/** What createItemStack builds from, what saveItemData writes, and the item's recipes. */
public class ItemData {

    private final String itemId;
    private final String owner;
    private String displayName;
    private String material;
    private String itemModel;
    private Integer customModelData;
    private List<String> lore;
    private String slotType;
    private boolean hidden;
    private List<RecipeData> recipes = new ArrayList<>();

    public ItemData(String itemId, String owner) {
        this.itemId = itemId;
        this.owner = owner;
    }

    public String getItemId() { return itemId; }
    /** Name of the plug-in that created the item. */
    public String getOwner() { return owner; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getMaterial() { return material; }
    public void setMaterial(String material) { this.material = material; }
    public String getItemModel() { return itemModel; }
    public void setItemModel(String itemModel) { this.itemModel = itemModel; }
    public Integer getCustomModelData() { return customModelData; }
    public void setCustomModelData(int customModelData) { this.customModelData = customModelData; }
    public List<String> getLore() { return lore; }
    public void setLore(List<String> lore) { this.lore = new ArrayList<>(lore); }
    public String getSlotType() { return slotType; }
    public void setSlotType(String slotType) { this.slotType = slotType; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public List<RecipeData> getRecipes() { return recipes; }

    /** Copied, so registerItemRecipe can add to it even after an immutable list was passed. */
    public void setRecipes(List<RecipeData> recipes) { this.recipes = new ArrayList<>(recipes); }
}
