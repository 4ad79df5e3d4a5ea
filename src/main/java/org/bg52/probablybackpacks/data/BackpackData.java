package org.bg52.probablybackpacks.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * One backpack's stored record. Items and upgrades are kept as Base64 text, with real counts as
 * stack amounts. Every setter marks the record dirty so the next save writes it; a new record is
 * dirty until its loader clears the flag.
 */
public class BackpackData {

    /**
     * The tag holding the real count of a display stack above 64. Set once at plugin start.
     */
    private static NamespacedKey amountKey;

    private final UUID uuid;
    private String type;
    private final String color;
    private String jukeboxDisc;
    private String itemsBase64 = "";
    private String upgradesBase64 = "";
    private boolean dirty = true;

    public BackpackData(UUID uuid, String type, String color) {
        this.uuid = uuid;
        this.type = type;
        this.color = color;
    }

    public static void setAmountKey(NamespacedKey key) {
        amountKey = key;
    }

    public UUID getUuid() { return uuid; }
    public String getType() { return type; }
    public String getColor() { return color; }
    public String getJukeboxDisc() { return jukeboxDisc; }
    public String getItemsBase64() { return itemsBase64; }
    public String getUpgradesBase64() { return upgradesBase64; }
    public boolean isDirty() { return dirty; }

    public void setType(String type) { this.type = type; dirty = true; }
    public void setJukeboxDisc(String jukeboxDisc) { this.jukeboxDisc = jukeboxDisc; dirty = true; }
    public void setItemsBase64(String itemsBase64) { this.itemsBase64 = itemsBase64; dirty = true; }
    public void setUpgradesBase64(String upgradesBase64) { this.upgradesBase64 = upgradesBase64; dirty = true; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public ItemStack[] getUpgradesAsItems() {
        return fromBase64(upgradesBase64);
    }

    /**
     * Growing adds empty slots; shrinking drops the items past the new size.
     */
    public void resize(int slots) {
        setItemsBase64(toBase64(Arrays.copyOf(fromBase64(itemsBase64), slots)));
    }

    /**
     * Tops up similar stacks to the limit, then fills empty slots with up to the limit each. What
     * does not fit comes back under key 0, so an empty map means everything went in.
     */
    public Map<Integer, ItemStack> addItem(ItemStack item, int limit) {
        ItemStack[] items = fromBase64(itemsBase64);
        Integer tagged = item.hasItemMeta() ? item.getItemMeta().getPersistentDataContainer().get(amountKey, PersistentDataType.INTEGER) : null;
        int total = tagged != null ? tagged : item.getAmount();
        int remaining = total;
        for (int i = 0; i < items.length && remaining > 0; i++) {
            if (items[i] != null && items[i].isSimilar(item) && items[i].getAmount() < limit) {
                int add = Math.min(limit - items[i].getAmount(), remaining);
                items[i].setAmount(items[i].getAmount() + add);
                remaining -= add;
            }
        }
        for (int i = 0; i < items.length && remaining > 0; i++) {
            if (items[i] == null || items[i].getType() == Material.AIR) {
                items[i] = item.clone();
                items[i].setAmount(Math.min(limit, remaining));
                remaining -= items[i].getAmount();
            }
        }
        if (remaining < total) setItemsBase64(toBase64(items));

        Map<Integer, ItemStack> leftovers = new HashMap<>();
        if (remaining > 0) {
            ItemStack left = item.clone();
            left.setAmount(remaining);
            leftovers.put(0, left);
        }
        return leftovers;
    }

    public boolean hasMagnetUpgrade(CuriosPaperAPI api) { return hasUpgrade(api, "magnet_upgrade"); }
    public boolean hasFeedingUpgrade(CuriosPaperAPI api) { return hasUpgrade(api, "feeding_upgrade"); }
    public boolean hasPickupUpgrade(CuriosPaperAPI api) { return hasUpgrade(api, "pickup_upgrade"); }

    private boolean hasUpgrade(CuriosPaperAPI api, String upgradeId) {
        for (ItemStack upgrade : getUpgradesAsItems()) {
            if (upgrade != null && upgrade.hasItemMeta() && upgradeId.equals(
                    upgrade.getItemMeta().getPersistentDataContainer().get(api.getItemIdKey(), PersistentDataType.STRING))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the length, then each item (nulls included), so slot positions survive.
     */
    public static String toBase64(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) out.writeObject(item);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to save items", e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Null, empty or unreadable text gives an empty array.
     */
    public static ItemStack[] fromBase64(String data) {
        if (data == null || data.isEmpty()) return new ItemStack[0];
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) items[i] = (ItemStack) in.readObject();
            return items;
        } catch (Exception e) {
            return new ItemStack[0];
        }
    }
}
