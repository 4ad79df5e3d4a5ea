package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** Stand-in for ItemMeta (an interface in the real API): name, lore, models and persistent data. */
public class ItemMeta implements Serializable, Cloneable {
    private String displayName;
    private ArrayList<String> lore;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { this.displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    /**
     * If no value is set, unboxing throws NullPointerException here, while Bukkit throws
     * IllegalStateException and offers hasCustomModelData to check first.
     */
    public int getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { this.itemModel = model; }

    /** Nothing enchants in the stand-in (no enchanting table or anvil levels), so no item has enchantments. */
    public boolean hasEnchants() { return false; }
    public Map<Enchantment, Integer> getEnchants() { return Map.of(); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** ItemStack side: meta with nothing set is no meta at all. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && itemModel == null
                && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta)) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && Objects.equals(itemModel, m.itemModel)
                && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, itemModel, data); }
}
