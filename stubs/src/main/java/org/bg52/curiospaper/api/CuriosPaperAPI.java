// Replacement written for the stand-in server, not the real CuriosPaper: the API other plug-ins call.
package org.bg52.curiospaper.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.MobDropData;
import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.curiospaper.event.CuriosCraftEvent;
import org.bg52.curiospaper.event.CuriosMobDropEvent;
import org.bg52.curiospaper.event.CuriosMobModelEquipEvent;
import org.bg52.curiospaper.event.CuriosModelEquipEvent;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The item registry, the worn slots, recipe matching for the registered items and their mob
 * drops. It is also the listener that crafts those items and drops them from mobs.
 */
public class CuriosPaperAPI implements Listener {

    /** The look an item shows while worn: the material it is displayed as, its model and data. */
    private record WornModel(String material, Integer customModelData, String itemModel) {}

    private final Plugin plugin;
    private final CuriosStorageAPI storage;
    private final NamespacedKey itemIdKey;
    private final Random random = new Random();
    private final Map<String, ItemData> items = new LinkedHashMap<>();
    private final Map<String, WornModel> wornModels = new HashMap<>();
    /** Entity type name, then item id, to that item's drop for the type. */
    private final Map<String, Map<String, MobDropData>> mobDrops = new HashMap<>();
    /** Keyed "uuid:slot:index" for players. */
    private final Map<String, ItemStack> equipped = new HashMap<>();
    /** What a player's or mob's worn slot shows, keyed "uuid:slot". */
    private final Map<String, ItemStack> shown = new HashMap<>();

    public CuriosPaperAPI(Plugin plugin, CuriosStorageAPI storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.itemIdKey = new NamespacedKey(plugin, "item_id");
    }

    /** Key of the STRING in an item's persistent data that names its custom item id. */
    public NamespacedKey getItemIdKey() { return itemIdKey; }

    /** Null when storage is turned off in this plug-in's config.yml. */
    public CuriosStorageAPI getStorageAPI() { return storage; }

    /** Returns null when the id is already registered; the caller then edits getItemData(id). */
    public ItemData createItem(Plugin owner, String id) {
        if (items.containsKey(id)) return null;
        ItemData data = new ItemData(id, owner.getName());
        items.put(id, data);
        return data;
    }

    public ItemData getItemData(String id) { return items.get(id); }

    public void setItemHidden(String id, boolean hidden) { items.get(id).setHidden(hidden); }

    /** Writes the definition to items/<id>.yml in this plug-in's data folder. */
    public void saveItemData(String id) {
        ItemData data = items.get(id);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("plugin", data.getOwner());
        yaml.set("display_name", data.getDisplayName());
        yaml.set("material", data.getMaterial());
        yaml.set("item_model", data.getItemModel());
        yaml.set("custom_model_data", data.getCustomModelData());
        yaml.set("lore", data.getLore());
        yaml.set("slot_type", data.getSlotType());
        yaml.set("hidden", data.isHidden());
        try {
            yaml.save(new File(plugin.getDataFolder(), "items/" + id + ".yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save item " + id + ": " + e.getMessage());
        }
    }

    /**
     * Sets how the item looks while worn. The last two settings are taken for the callers' sake;
     * the stand-in server draws nothing, so they have no effect here.
     */
    public void setItemModelConfig(String id, boolean enabled, String material, Integer customModelData,
                                   String itemModel, String option, float value) {
        if (enabled) wornModels.put(id, new WornModel(material, customModelData, itemModel));
        else wornModels.remove(id);
    }

    /** Null for an unknown id. The stack carries the id under getItemIdKey(). */
    public ItemStack createItemStack(String id) {
        ItemData data = items.get(id);
        if (data == null) return null;
        ItemStack item = displayItem(data.getMaterial(), data.getItemModel(), data.getCustomModelData());
        ItemMeta meta = item.getItemMeta();
        if (data.getDisplayName() != null) meta.setDisplayName(data.getDisplayName());
        if (data.getLore() != null) meta.setLore(data.getLore());
        meta.getPersistentDataContainer().set(itemIdKey, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }

    public void registerItemRecipe(String id, RecipeData recipe) { items.get(id).getRecipes().add(recipe); }

    /** A second drop of the same item for the same entity type replaces the first. */
    public void registerItemMobDrop(String id, MobDropData drop) {
        mobDrops.computeIfAbsent(drop.getEntityType(), k -> new LinkedHashMap<>()).put(id, drop);
    }

    /** Changes the worn model of a drop registered with registerItemMobDrop. */
    public void setMobDropModelConfig(String id, String entityType, boolean enabled, String material,
                                      Integer customModelData, String itemModel) {
        MobDropData drop = mobDrops.get(entityType).get(id);
        drop.setModelEnabled(enabled);
        drop.setModelItem(material);
        drop.setModelCustomModelData(customModelData);
        drop.setModelItemModel(itemModel);
    }

    /** Copies the "assets/" entries of the plug-in's jar (none from a class folder) into resource_pack/. */
    public void registerResourcePackAssetsFromJar(Plugin source) {
        try {
            File jar = new File(source.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!jar.getName().endsWith(".jar")) return;
            try (JarFile jarFile = new JarFile(jar)) {
                for (JarEntry entry : Collections.list(jarFile.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith("assets/")) continue;
                    Path target = new File(plugin.getDataFolder(), "resource_pack/" + entry.getName()).toPath();
                    Files.createDirectories(target.getParent());
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not copy resource pack assets of " + source.getName() + ": " + e.getMessage());
        }
    }

    public ItemStack getEquippedItem(Player player, String slotType, int index) {
        return equipped.get(player.getUniqueId() + ":" + slotType + ":" + index);
    }

    /**
     * Puts an item into a worn slot (null empties it); the stand-in host and tests equip through
     * this. An item with a worn-model setting then shows whatever model the CuriosModelEquipEvent
     * holds after its listeners.
     */
    public void equipItem(Player player, String slotType, int index, ItemStack item) {
        String slot = player.getUniqueId() + ":" + slotType;
        if (item == null) equipped.remove(slot + ":" + index);
        else equipped.put(slot + ":" + index, item);
        Bukkit.getPluginManager().callEvent(new AccessoryEquipEvent(player, slotType, item));
        shown.remove(slot);
        WornModel model = wornModels.get(idOf(item));
        if (model == null) return;
        CuriosModelEquipEvent event = new CuriosModelEquipEvent(player, item, model.itemModel(), model.customModelData());
        Bukkit.getPluginManager().callEvent(event);
        shown.put(slot, displayItem(model.material(), event.getItemModel(), event.getCustomModelData()));
    }

    /** What a player's or mob's worn slot shows (material, model, model data), or null for nothing. */
    public ItemStack getShownItem(Entity entity, String slotType) {
        return shown.get(entity.getUniqueId() + ":" + slotType);
    }

    // NORMAL priority, so a plug-in's HIGH handler sees this result and may replace it.
    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        ItemStack[] grid = event.getInventory().getMatrix();
        for (ItemData data : items.values()) {
            for (RecipeData recipe : data.getRecipes()) {
                if (recipe.getType() == RecipeData.RecipeType.SHAPED ? shapedMatch(recipe, grid)
                        : recipe.getType() == RecipeData.RecipeType.SHAPELESS && shapelessMatch(recipe, grid)) {
                    event.getInventory().setResult(craft(data.getItemId(), event.getInventory()));
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        SmithingInventory inv = event.getInventory();
        for (ItemData data : items.values()) {
            for (RecipeData recipe : data.getRecipes()) {
                if (recipe.getType() == RecipeData.RecipeType.SMITHING
                        && matches(recipe.getBaseItem(), inv.getInputEquipment())
                        && matches(recipe.getAdditionItem(), inv.getInputMineral())
                        && (recipe.getTemplateItem() == null || matches(recipe.getTemplateItem(), inv.getInputTemplate()))) {
                    event.setResult(craft(data.getItemId(), inv));
                    return;
                }
            }
        }
    }

    // Only the first drop with a model is worn; a mob shows one item per slot.
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        LivingEntity entity = event.getEntity();
        for (Map.Entry<String, MobDropData> entry : mobDrops.getOrDefault(entity.getType().name(), Map.of()).entrySet()) {
            MobDropData drop = entry.getValue();
            if (!drop.isModelEnabled()) continue;
            CuriosMobModelEquipEvent equip = new CuriosMobModelEquipEvent(entity, entry.getKey(),
                    drop.getModelItemModel(), drop.getModelCustomModelData());
            Bukkit.getPluginManager().callEvent(equip);
            shown.put(entity.getUniqueId() + ":" + items.get(entry.getKey()).getSlotType(),
                    displayItem(drop.getModelItem(), equip.getItemModel(), equip.getCustomModelData()));
            return;
        }
    }

    /** Each drop of the entity's type is rolled on its own, so one death may drop several. */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        shown.keySet().removeIf(key -> key.startsWith(entity.getUniqueId() + ":"));
        for (Map.Entry<String, MobDropData> entry : mobDrops.getOrDefault(entity.getType().name(), Map.of()).entrySet()) {
            MobDropData drop = entry.getValue();
            if (random.nextDouble() >= drop.getChance()) continue;
            ItemStack item = createItemStack(entry.getKey());
            item.setAmount(drop.getMinAmount() + random.nextInt(drop.getMaxAmount() - drop.getMinAmount() + 1));
            CuriosMobDropEvent dropEvent = new CuriosMobDropEvent(entity, entry.getKey(), item);
            Bukkit.getPluginManager().callEvent(dropEvent);
            // The meta is read after the event, so a listener's own edits to the item are kept.
            ItemMeta meta = item.getItemMeta();
            if (dropEvent.getItemModel() != null) meta.setItemModel(modelKey(dropEvent.getItemModel()));
            if (dropEvent.getCustomModelData() != null) meta.setCustomModelData(dropEvent.getCustomModelData());
            item.setItemMeta(meta);
            event.getDrops().add(item);
        }
    }

    private ItemStack craft(String id, Inventory inventory) {
        CuriosCraftEvent event = new CuriosCraftEvent(createItemStack(id), inventory, id);
        Bukkit.getPluginManager().callEvent(event);
        return event.getResult();
    }

    /**
     * The shape's top-left ingredient is laid on the grid's top-left occupied cell (row and column
     * apart), the only place it can fit; every ingredient cell must then match and no other
     * cell may be occupied. A 4-slot matrix is the 2x2 player grid.
     */
    private boolean shapedMatch(RecipeData recipe, ItemStack[] grid) {
        int width = grid.length == 4 ? 2 : 3, top = 9, left = 9, gridTop = 9, gridLeft = 9, filled = 0;
        List<int[]> cells = new ArrayList<>();
        String[] shape = recipe.getShape();
        for (int y = 0; shape != null && y < shape.length; y++) {
            for (int x = 0; x < shape[y].length(); x++) {
                if (!recipe.getIngredients().containsKey(shape[y].charAt(x))) continue;
                cells.add(new int[] {y, x, shape[y].charAt(x)});
                top = Math.min(top, y);
                left = Math.min(left, x);
            }
        }
        for (int i = 0; i < grid.length; i++) {
            if (isEmpty(grid[i])) continue;
            filled++;
            gridTop = Math.min(gridTop, i / width);
            gridLeft = Math.min(gridLeft, i % width);
        }
        if (cells.isEmpty() || cells.size() != filled) return false;
        // Each ingredient lands on a distinct occupied cell and the counts agree, so none is left over.
        for (int[] cell : cells) {
            int row = cell[0] - top + gridTop, col = cell[1] - left + gridLeft;
            if (col >= width || row * width + col >= grid.length
                    || !matches(recipe.getIngredients().get((char) cell[2]), grid[row * width + col])) return false;
        }
        return true;
    }

    /** Every occupied cell takes the first unused ingredient it matches; none may be left over. */
    private boolean shapelessMatch(RecipeData recipe, ItemStack[] grid) {
        List<String> needed = new ArrayList<>(recipe.getIngredients().values());
        for (ItemStack item : grid) {
            if (isEmpty(item)) continue;
            int i = 0;
            while (i < needed.size() && !matches(needed.get(i), item)) i++;
            if (i == needed.size()) return false;
            needed.remove(i);
        }
        return needed.isEmpty() && !recipe.getIngredients().isEmpty();
    }

    /** A registered id matches only that custom item; anything else is a vanilla Material name. */
    private boolean matches(String ingredient, ItemStack item) {
        if (isEmpty(item)) return false;
        if (items.containsKey(ingredient)) return ingredient.equals(idOf(item));
        return item.getType().name().equalsIgnoreCase(ingredient);
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    private String idOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
    }

    private static ItemStack displayItem(String material, String itemModel, Integer customModelData) {
        ItemStack item = new ItemStack(Material.valueOf(material.toUpperCase()));
        ItemMeta meta = item.getItemMeta();
        if (itemModel != null) meta.setItemModel(modelKey(itemModel));
        if (customModelData != null) meta.setCustomModelData(customModelData);
        item.setItemMeta(meta);
        return item;
    }

    /** "namespace:key", or a bare key in the minecraft namespace. */
    private static NamespacedKey modelKey(String model) {
        String[] parts = model.split(":", 2);
        return parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : NamespacedKey.minecraft(model);
    }
}
