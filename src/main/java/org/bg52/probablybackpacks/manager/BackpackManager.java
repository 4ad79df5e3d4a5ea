/*
 * Keeps backpack records (contents, upgrades, color, type) in memory, keyed by the UUID string
 * stored on each backpack item, and persists them through a CuriosStorageAPI table or, when no
 * storage API exists, a YAML file. The constructor loads records, registers backpack and upgrade
 * items, recipes and mob drops with CuriosPaper from the configs, then listens for events.
 * Crafting, smithing and recipe-transfer handlers give each crafted backpack a new UUID or carry
 * over the source's UUID. Join, equip and quit handlers keep the magnet, feeding and pickup player
 * sets current. Several item helpers copy an open GUI page into the record, change the record,
 * redraw the page and queue a batched save.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.MobDropData;
import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.curiospaper.event.CuriosRecipeTransferEvent;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.listener.CompactingUpgradeListener;
import org.bg52.probablybackpacks.util.VersionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BackpackManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final CuriosPaperAPI curiosApi;
    /**
     * Loaded records keyed by the UUID string found under backpackUuidKey on items. It is a
     * ConcurrentHashMap because preloadBackpack's callback inserts from whichever thread completes
     * the storage future, while the main thread reads the map and onPlayerQuit prunes it. With
     * storage it holds only the records fetched so far; in YAML mode it holds every record and is
     * written out whole.
     */
    private final Map<String, BackpackData> backpacks = new ConcurrentHashMap<>();
    /**
     * Null selects YAML mode: loading, saving, shutdown and quit-time pruning all branch on this
     * one field, and preloadBackpack and getBackpackData then read memory only.
     */
    private CuriosStorageAPI storageAPI;
    /**
     * backpack_data.yml in the plugin folder. In YAML mode it is the store itself; with storage it
     * is read once for migration and then renamed with a .migrated suffix so the next start does
     * not import it again.
     */
    private final File dataFile;
    private final NamespacedKey backpackUuidKey;
    /**
     * Carries a color on an item only until a record exists: processBackpackResult reads it as the
     * new record's color and then removes it, and matchCustomBackpackRecipe copies it from a
     * source backpack to a recipe result for the preview model.
     */
    private final NamespacedKey colorKey;
    /**
     * Config keys of backpack and upgrade definitions. isBackpack and isUpgradeItem test Curios
     * item ids against these sets, and recipe resolution treats members as item ids that need no
     * material check or alias. Plain HashSets, filled in loadDefinitions before the listener is
     * registered.
     */
    private final Set<String> registeredBackpackIds = new HashSet<>();
    private final Set<String> registeredUpgradeIds = new HashSet<>();
    /**
     * Integer entry that GUI display items carry when the real count differs from what the stack
     * shows; savePageToData turns such an item back into storage form by moving this value into
     * the stack amount and deleting the entry.
     */
    private final NamespacedKey amountKey;

    /**
     * Per backpack type, the item_model string from config, possibly null; getDyedModel derives
     * colored model paths from it.
     */
    private final Map<String, String> baseItemModels = new HashMap<>();

    /**
     * Per backpack type, custom_model_data from config, or -1 when unset; getDyedCMD returns it
     * only for types missing from TYPE_INDICES.
     */
    private final Map<String, Integer> baseCMDs = new HashMap<>();

    /**
     * Per backpack type, the material name from the config's item key, CHEST when absent.
     */
    private final Map<String, String> baseMaterials = new HashMap<>();

    /**
     * Fixed indices that getDyedCMD combines into one model-data number; color names are matched
     * lowercase and type names exactly. Changing an index changes the number given to matching
     * items the next time updateBackpackItem runs on them.
     */
    private static final Map<String, Integer> COLOR_INDICES = new HashMap<>();
    private static final Map<String, Integer> TYPE_INDICES = new HashMap<>();

    static {
        // Colors (1-16)
        COLOR_INDICES.put("black", 1);
        COLOR_INDICES.put("blue", 2);
        COLOR_INDICES.put("brown", 3);
        COLOR_INDICES.put("cyan", 4);
        COLOR_INDICES.put("gray", 5);
        COLOR_INDICES.put("green", 6);
        COLOR_INDICES.put("light_blue", 7);
        COLOR_INDICES.put("light_gray", 8);
        COLOR_INDICES.put("lime", 9);
        COLOR_INDICES.put("magenta", 10);
        COLOR_INDICES.put("orange", 11);
        COLOR_INDICES.put("pink", 12);
        COLOR_INDICES.put("purple", 13);
        COLOR_INDICES.put("red", 14);
        COLOR_INDICES.put("white", 15);
        COLOR_INDICES.put("yellow", 16);

        // Types (1-6)
        TYPE_INDICES.put("leather_backpack", 1);
        TYPE_INDICES.put("copper_backpack", 2);
        TYPE_INDICES.put("iron_backpack", 3);
        TYPE_INDICES.put("gold_backpack", 4);
        TYPE_INDICES.put("diamond_backpack", 5);
        TYPE_INDICES.put("netherite_backpack", 6);
    }

    /**
     * Players whose carried backpacks currently have the magnet, feeding or pickup upgrade. These
     * concurrent sets are handed out by the getters below; updatePlayerAbilities adds the player
     * to or removes the player from each one, and onPlayerQuit removes the player from all three.
     */
    private final Set<UUID> magnetPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> feedingPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pickupPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Optional: until it is set, attemptPickup skips the blacklist check and stores any item that
     * is not a backpack.
     */
    public void setBlacklistManager(BlacklistManager blacklistManager) {
        this.blacklistManager = blacklistManager;
    }

    /**
     * Shared by the storage and YAML save paths: while it is true a save task is already
     * scheduled, and further saveBackpacks calls return at once. It is volatile so that a read on
     * another thread sees the reset made by the main-thread task.
     */
    private volatile boolean saveQueued = false;
    private BlacklistManager blacklistManager;

    /**
     * The NamespacedKeys are created first because the item checks in every handler read them, and
     * definitions are loaded before registerEvents so isBackpack knows every id when the first
     * event arrives. In storage mode this constructor runs blocking joins on the calling thread
     * (table creation and any YAML migration), and a failed migration throws IllegalStateException
     * out of it.
     */
    public BackpackManager(ProbablyBackpacks plugin, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.curiosApi = curiosApi;
        // May return null, which puts every later load and save path into YAML mode.
        this.storageAPI = curiosApi.getStorageAPI();
        this.dataFile = new File(plugin.getDataFolder(), "backpack_data.yml");
        this.backpackUuidKey = new NamespacedKey(plugin, "backpack_uuid");
        this.colorKey = new NamespacedKey(plugin, "pb_color");
        this.amountKey = new NamespacedKey(plugin, "pb_amount");

        loadBackpacks();
        loadDefinitions();

        // Registration comes after loadDefinitions, so the id sets are complete before any handler
        // runs.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // SmithItemEvent is bound by class name at runtime, so this class still links on servers
        // whose API lacks that event.
        if (VersionUtil.supportsSmithItemEvent()) {
            registerSmithItemHandler();
        }

        // Delayed scan for abilities (magnets, etc.) in case player was already logged in or equipped before reload
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Players who are already online, for example after a plugin reload, get no join
            // event, so this pass fills the ability sets for them once the scheduler runs it 20
            // ticks later.
            for (Player p : Bukkit.getOnlinePlayers()) {
                updatePlayerAbilities(p);
            }
        }, 20L);
    }

    /**
     * Get the CuriosStorageAPI.
     */
    public CuriosStorageAPI getStorageAPI() {
        return storageAPI;
    }

    public CuriosPaperAPI getCuriosAPI() {
        return curiosApi;
    }

    // ===========================================
    // Magnet & Feeding Logic
    // ===========================================

    public Set<UUID> getMagnetPlayers() {
        return magnetPlayers;
    }

    public Set<UUID> getFeedingPlayers() {
        return feedingPlayers;
    }

    public Set<UUID> getPickupPlayers() {
        return pickupPlayers;
    }

    /**
     * Reads only the in-memory map, never storage. The back slot (index 0 of the curios back slot)
     * is checked first. If it holds a backpack with a UUID, that map lookup is the answer, even
     * when it is null, and the inventory is not scanned. Otherwise the first backpack in inventory
     * order whose record is loaded is returned.
     */
    public BackpackData getActiveBackpack(Player player) {
        if (player == null || !player.isOnline()) return null;

        // 1. Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                return backpacks.get(id);
            }
        }

        // 2. Check Inventory (Fallback)
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null) {
                        return data;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Add an item to the backpack while respecting the backpack's stack limit.
     * @return Remaining amount that didn't fit.
     */
    public int addItemToBackpack(BackpackData data, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return 0;

        // Works on a decoded copy, so the record changes only if the copy is encoded back below.
        // Only the slots in the decoded array are used; its length is whatever was last encoded,
        // not the type's slot count. Open GUIs are not redrawn here.
        ItemStack[] contents = BackpackData.fromBase64(data.getItemsBase64());
        int limit = getStackLimit(data, item.getType());
        int remaining = item.getAmount();

        // 1. Try to stack with existing identical items in backpack
        for (int i = 0; i < contents.length; i++) {
            // The first pass tops up similar stacks. isSimilar ignores the amount, so a stack of
            // the same item and meta matches whatever its count. A slot carrying amountKey uses
            // that integer as its current count.
            if (contents[i] != null && contents[i].isSimilar(item)) {
                int currentAmount = contents[i].getAmount();
                // Check if it already has a custom amount (persistent data)
                if (contents[i].hasItemMeta() && contents[i].getItemMeta().getPersistentDataContainer().has(amountKey, PersistentDataType.INTEGER)) {
                    currentAmount = contents[i].getItemMeta().getPersistentDataContainer().get(amountKey, PersistentDataType.INTEGER);
                }

                // Example: with limit 64, a slot holding 50 and 30 to add, space is 14; the slot
                // becomes 64 and 16 remain for the next slot or for the empty-slot pass.
                int space = limit - currentAmount;
                if (space > 0) {
                    int toAdd = Math.min(space, remaining);
                    int newAmount = currentAmount + toAdd;

                    // Update the item in slot
                    ItemStack updated = contents[i].clone();
                    // The stored stack keeps its real count as the amount, above 64 too; only the
                    // screen shows 64 with the count (createVisualItem). Example: limit 256, slot
                    // holds 60, adding 100 stores 160.
                    updated.setAmount(newAmount);
                    contents[i] = updated;
                    remaining -= toAdd;
                }
            }
            if (remaining <= 0) break;
        }

        // 2. Try empty slots
        if (remaining > 0) {
            // The second pass fills empty or AIR slots with clones of the input, each up to the
            // limit. Example: with limit 64, 150 remaining and three empty slots, the slots get
            // 64, 64 and 22 and the method returns 0; with only one empty slot it returns 86.
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] == null || contents[i].getType() == Material.AIR) {
                    int toAdd = Math.min(limit, remaining);
                    ItemStack newItem = item.clone();
                    newItem.setAmount(toAdd);
                    contents[i] = newItem;
                    remaining -= toAdd;
                }
                if (remaining <= 0) break;
            }
        }

        // The record is rewritten and a save queued only when something went in; a full backpack
        // returns the whole amount and leaves the record untouched.
        if (remaining != item.getAmount()) {
            data.setItemsBase64(BackpackData.toBase64(contents));
            saveBackpacks();
        }

        return remaining;
    }

    /**
     * Unlike getActiveBackpack, a back-slot backpack without the magnet upgrade or without a
     * loaded record does not end the search: the inventory is then scanned for the first loaded
     * backpack that has the upgrade. Reads memory only, never storage.
     */
    public BackpackData getActiveBackpackWithMagnet(Player player) {
        if (player == null || !player.isOnline()) return null;

        // 1. Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasMagnetUpgrade(curiosApi)) {
                    return data;
                }
            }
        }

        // 2. Check Inventory (Fallback)
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null && data.hasMagnetUpgrade(curiosApi)) {
                        return data;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Same search as getActiveBackpackWithMagnet, filtered on the pickup upgrade.
     */
    public BackpackData getActiveBackpackWithPickup(Player player) {
        if (player == null || !player.isOnline()) return null;

        // 1. Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasPickupUpgrade(curiosApi)) {
                    return data;
                }
            }
        }

        // 2. Check Inventory (Fallback)
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null && data.hasPickupUpgrade(curiosApi)) {
                        return data;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Same search as getActiveBackpackWithMagnet, filtered on the feeding upgrade.
     */
    public BackpackData getActiveBackpackWithFeeding(Player player) {
        if (player == null || !player.isOnline()) return null;

        // 1. Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasFeedingUpgrade(curiosApi)) {
                    return data;
                }
            }
        }

        // 2. Check Inventory (Fallback)
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null && data.hasFeedingUpgrade(curiosApi)) {
                        return data;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Starts an asynchronous load for each backpack the player wears or carries and returns
     * without waiting; backpacks without a UUID are skipped here, and records already in memory
     * are skipped inside preloadBackpack.
     */
    private void scanAndPreloadBackpacks(Player player) {
        if (player == null || !player.isOnline()) return;
        
        // 1. Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String uuid = getBackpackUuidFromItem(backItem);
            if (uuid != null) preloadBackpack(uuid);
        }

        // 2. Check Inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String uuid = getBackpackUuidFromItem(item);
                if (uuid != null) preloadBackpack(uuid);
            }
        }
    }

    /**
     * Non-blocking counterpart of getBackpackData. It returns at once when the record is already
     * loaded or there is no storage. Two calls for the same UUID before the first row arrives both
     * send a query, and the later put replaces the earlier record. An empty result leaves the map
     * unchanged.
     */
    public void preloadBackpack(String uuidStr) {
        if (uuidStr == null || backpacks.containsKey(uuidStr)) return;
        if (storageAPI == null) return; // Legacy mode loads everything in loadBackpacks

        Map<String, Object> cond = new HashMap<>();
        cond.put("uuid", uuidStr);

        storageAPI.selectRows("probably_backpacks", cond).thenAccept(rows -> {
            if (rows != null && !rows.isEmpty()) {
                Map<String, Object> row = rows.get(0);
                // Column names match the table registered in loadBackpacks and written by
                // saveBackpackToDb; the uuid column is parsed here, so a malformed value throws
                // inside this callback.
                UUID uuid = UUID.fromString((String) row.get("uuid"));
                String type = (String) row.get("type");
                String color = (String) row.get("color");

                BackpackData data = new BackpackData(uuid, type, color);
                data.setJukeboxDisc((String) row.get("jukebox_disc"));
                data.setItemsBase64((String) row.get("inventory"));
                data.setUpgradesBase64((String) row.get("upgrades"));
                // Marked clean because the record equals the stored row; otherwise the next save
                // pass would upsert it unchanged.
                data.setDirty(false);

                backpacks.put(uuidStr, data);
                
                // Refresh abilities on the next tick to ensure they are applied to the map
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Runs on the main thread through runTask, for the Bukkit player calls. Every
                    // online player is refreshed because any of them may carry this backpack and
                    // may have been scanned before the row arrived.
                    for (Player p : Bukkit.getOnlinePlayers()) updatePlayerAbilities(p);
                });
            }
        });
    }

    /**
     * Recomputes the three ability flags from all the backpacks the player carries. A flag is set
     * if any one backpack has that upgrade, so two backpacks can together supply all three. The
     * player is then added to or removed from each set, which keeps the sets in step with what the
     * player carries.
     */
    public void updatePlayerAbilities(Player player) {
        if (player == null || !player.isOnline()) return;

        // Ensure this player's backpacks are in memory
        scanAndPreloadBackpacks(player);

        // The preload above runs asynchronously. The lookups below go through getBackpackData,
        // which queries storage synchronously for any record that has not arrived yet.
        boolean hasMag = false;
        boolean hasFeed = false;
        boolean hasPickup = false;

        // 1. Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String uuid = getBackpackUuidFromItem(backItem);
            if (uuid != null) {
                BackpackData data = getBackpackData(uuid);
                if (data != null) {
                    if (data.hasMagnetUpgrade(curiosApi)) hasMag = true;
                    if (data.hasFeedingUpgrade(curiosApi)) hasFeed = true;
                    if (data.hasPickupUpgrade(curiosApi)) hasPickup = true;
                }
            }
        }

        // 2. Check Inventory (only if needed)
        if (!hasMag || !hasFeed || !hasPickup) {
            // Runs only while some flag is still false, and stops as soon as all three are true.
            for (ItemStack item : player.getInventory().getContents()) {
                if (isBackpack(item)) {
                    String uuid = getBackpackUuidFromItem(item);
                    if (uuid != null) {
                        BackpackData data = getBackpackData(uuid);
                        if (data != null) {
                            if (data.hasMagnetUpgrade(curiosApi)) hasMag = true;
                            if (data.hasFeedingUpgrade(curiosApi)) hasFeed = true;
                            if (data.hasPickupUpgrade(curiosApi)) hasPickup = true;
                        }
                    }
                }
                if (hasMag && hasFeed && hasPickup) break;
            }
        }

        if (hasMag) magnetPlayers.add(player.getUniqueId());
        else magnetPlayers.remove(player.getUniqueId());

        if (hasFeed) feedingPlayers.add(player.getUniqueId());
        else feedingPlayers.remove(player.getUniqueId());

        if (hasPickup) pickupPlayers.add(player.getUniqueId());
        else pickupPlayers.remove(player.getUniqueId());
    }

    /**
     * Returns null for null items, for items without meta, and for items whose container lacks the
     * key.
     */
    private String getBackpackUuidFromItem(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer().get(backpackUuidKey, PersistentDataType.STRING);
        }
        return null;
    }

    /**
     * Defaults to 27 when the id is unknown or null. The lookup tries the exact key first, then
     * the text after the first colon: 'p_backpack:iron_backpack' tries 'iron_backpack', and
     * 'a:b:c' tries 'b'.
     */
    public int getBackpackSlots(String backpackId) {
        // Try exact match (key)
        if (backpackSlots.containsKey(backpackId)) return backpackSlots.get(backpackId);

        // Try parsing namespaced ID (e.g. "p_backpack:id")
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1) {
                return backpackSlots.getOrDefault(parts[1], 27);
            }
        }
        return 27;
    }

    /**
     * Same lookup as getBackpackSlots, defaulting to 0 upgrade slots.
     */
    public int getUpgradeSlots(String backpackId) {
        // Try exact match (key)
        if (upgradeSlots.containsKey(backpackId)) {
            return upgradeSlots.get(backpackId);
        }

        // Try parsing namespaced ID (e.g. "p_backpack:id")
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1) {
                return upgradeSlots.getOrDefault(parts[1], 0);
            }
        }
        return 0;
    }

    /**
     * Gets the maximum stack size for a material inside a specific backpack.
     * Checks for Stack Upgrades.
     */
    public int getStackLimit(BackpackData data, Material material) {
        if (data == null || material == null) return 64;

        // 1. Start with the material's vanilla stack limit
        int defaultMax = material.getMaxStackSize();

        // 2. Find the highest stack upgrade tier applied
        int highestTier = -1;
        ItemStack[] upgrades = data.getUpgradesAsItems();

        if (upgrades != null) {
            // Without the Curios id key no upgrade can be identified, and the vanilla limit is
            // returned.
            NamespacedKey idKey = curiosApi.getItemIdKey();
            if (idKey != null) {
                for (ItemStack item : upgrades) {
                    if (item == null || !item.hasItemMeta()) continue;
                    String id = item.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                    if (id != null && id.startsWith("stack_upgrade_")) {
                        try {
                            int tier = Integer.parseInt(id.substring("stack_upgrade_".length()));
                            if (tier > highestTier) highestTier = tier;
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        }

        // 3. If no upgrade, return default limit
        if (highestTier < 0) return defaultMax;

        // 4. Get limit from config
        int configMax = plugin.getConfigManager().getStackUpgradeMax(highestTier);
        
        // Unstackable items (limit 1) never get stack upgrades
        if (defaultMax <= 1) return defaultMax; 

        // Use the larger of the vanilla and configured limit
        return Math.max(defaultMax, configMax);
    }

    /**
     * Slot and upgrade-slot counts per backpack config key, filled in registerBackpackItems and
     * read through getBackpackSlots and getUpgradeSlots.
     */
    private final Map<String, Integer> backpackSlots = new HashMap<>();
    private final Map<String, Integer> upgradeSlots = new HashMap<>();
    /**
     * Maps an item id whose recipe could not be registered to the id that later recipes should use
     * in its place; resolveIngredient applies it while those recipes are built. Example:
     * copper_backpack mapped to leather_backpack makes an ingredient named copper_backpack resolve
     * to leather_backpack.
     */
    private final Map<String, String> recipeChainFallbacks = new HashMap<>();
    /**
     * Walk state of registerBackpackRecipes: the latest backpack, in config order, that ended up
     * craftable.
     */
    private String lastCraftableBackpackId = null;

    /**
     * Pairs of material names that differ between server versions; resolveMaterialAlias looks them
     * up in both directions and returns whichever name this server knows.
     */
    private static final Map<String, String> MATERIAL_ALIASES = new HashMap<>();
    /**
     * GUI page size in slots. A storage index is page * 45 + GUI slot, so slot 3 on page 2 is
     * index 93.
     */
    private static final int PAGE_SIZE = 45;

    static {
        MATERIAL_ALIASES.put("GLISTERING_MELON", "GLISTERING_MELON_SLICE");
        MATERIAL_ALIASES.put("REDSTONE_DUST", "REDSTONE");
        MATERIAL_ALIASES.put("SCUTE", "TURTLE_SCUTE");
        MATERIAL_ALIASES.put("EMPTY_BUCKET", "BUCKET");
        MATERIAL_ALIASES.put("EYE_OF_ENDER", "ENDER_EYE");
        MATERIAL_ALIASES.put("BOTTLE_OF_ENCHANTING", "EXPERIENCE_BOTTLE");
    }

    /**
     * Every collection filled here is cleared first, so the method rebuilds the state rather than
     * adding to it. All ids are collected before any item or recipe is registered, so an
     * ingredient naming a backpack or upgrade defined further down the file is still recognised.
     * Items come before recipes because item registration clears each item's recipe list. Mob
     * drops come last because they accept only registered backpack ids.
     */
    private void loadDefinitions() {
        registeredBackpackIds.clear();
        registeredUpgradeIds.clear();
        backpackSlots.clear();
        upgradeSlots.clear();
        recipeChainFallbacks.clear();
        lastCraftableBackpackId = null;

        baseItemModels.clear();
        baseCMDs.clear();
        baseMaterials.clear();

        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_BLOCK");

        FileConfiguration bpConfig = plugin.getConfigManager().getBackpacksConfig();
        if (bpConfig.contains("backpacks")) {
            registeredBackpackIds.addAll(bpConfig.getConfigurationSection("backpacks").getKeys(false));
        }
        FileConfiguration upConfig = plugin.getConfigManager().getUpgradesConfig();
        if (upConfig.contains("upgrades")) {
            for (String key : upConfig.getConfigurationSection("upgrades").getKeys(false)) {
                if (!copperAvailable && "stack_upgrade_0".equals(key)) {
                    continue; // stack_upgrade_0 requires copper, skip when it is missing
                }
                registeredUpgradeIds.add(key);
            }
        }

        registerBackpackItems(bpConfig, false);
        registerUpgradeItems(upConfig);
        registerBackpackRecipes(bpConfig);
        registerUpgradeRecipes(upConfig);
        registerMobDrops();
    }

    /**
     * For each backpack key, records the slots, upgrade slots, model, model data and material,
     * then creates or updates the matching Curios item with display data, the back slot and an
     * empty recipe list, and saves it. When createItem returns null, the existing item data is
     * fetched instead; if that is also null, only the local maps are updated. Defaults are 27
     * slots, 0 upgrade slots and CHEST.
     */
    private void registerBackpackItems(FileConfiguration config, boolean hidden) {
        if (config == null || !config.contains("backpacks")) return;
        for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
            String path = "backpacks." + key + ".";
            String name = config.getString(path + "name", "§6Backpack");
            String itemType = config.getString(path + "item", "CHEST");
            String itemModel = config.getString(path + "item_model");
            int customModelData = config.getInt(path + "custom_model_data", -1);
            List<String> lore = config.getStringList(path + "lore");
            int slots = config.getInt(path + "slots", 27);
            int uSlots = config.getInt(path + "upgrade_slots", 0);

            backpackSlots.put(key, slots);
            upgradeSlots.put(key, uSlots);
            baseItemModels.put(key, itemModel);
            baseCMDs.put(key, customModelData);
            baseMaterials.put(key, itemType);
            // Already added in loadDefinitions; the set ignores the repeat.
            registeredBackpackIds.add(key);

            ItemData itemData = curiosApi.createItem(plugin, key);
            if (itemData == null) {
                itemData = curiosApi.getItemData(key);
            }
            if (itemData != null) {
                itemData.setDisplayName(name);
                itemData.setMaterial(itemType);
                itemData.setItemModel(itemModel);
                if (customModelData >= 0) itemData.setCustomModelData(customModelData);
                if (!lore.isEmpty()) itemData.setLore(lore);
                itemData.setSlotType("back");
                itemData.setRecipes(Collections.emptyList()); // Clear old recipes so they can be re-registered
                if (hidden) {
                    curiosApi.setItemHidden(key, true);
                }
                curiosApi.saveItemData(key);
                // The model config mirrors the values set above; custom model data is passed as
                // null when the config has none (-1).
                curiosApi.setItemModelConfig(key, true, itemType, customModelData >= 0 ? customModelData : null, itemModel, null, 45.0f);
            }
        }
    }

    /**
     * Walks the backpacks in the order getKeys returns them and builds recipeChainFallbacks along
     * the way: a backpack with no usable recipe is mapped to the last craftable backpack before
     * it. Ingredients are resolved at registration, so only recipes of later backpacks see that
     * mapping. Example: leather registers, copper fails on a missing material, so an iron recipe
     * asking for copper_backpack asks for leather_backpack instead. A backpack that fails with no
     * craftable predecessor gets no mapping.
     */
    private void registerBackpackRecipes(FileConfiguration config) {
        if (config == null || !config.contains("backpacks")) return;
        for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
            String path = "backpacks." + key + ".";
                // Prefer the configurable list when it exists — allows an empty list to literally
                // disable crafting. If the list is present it IS the authoritative recipe set; the
                // legacy singular `recipe` section must never be consulted when the list exists,
                // or an empty list would silently reactivate the single recipe.
                if (config.contains(path + "recipes")) {
                    List<Map<?, ?>> recipes = config.getMapList(path + "recipes");
                    boolean anySuccess = false;
                    for (Map<?, ?> r : recipes) {
                        if (loadAndRegisterRecipeFromMap(r, key, "backpack")) anySuccess = true;
                    }
                    // An empty list leaves anySuccess false, so such a backpack is treated like
                    // one whose recipes all failed and is mapped to its predecessor.
                    if (anySuccess) {
                        lastCraftableBackpackId = key;
                    } else if (lastCraftableBackpackId != null) {
                        recipeChainFallbacks.put(key, lastCraftableBackpackId);
                    }
                } else if (config.contains(path + "recipe")) {
                    if (loadAndRegisterRecipe(config, path, key, "backpack")) {
                        lastCraftableBackpackId = key;
                    } else if (lastCraftableBackpackId != null) {
                        recipeChainFallbacks.put(key, lastCraftableBackpackId);
                    }
                } else {
                    // No recipe section at all — treat as craftable
                    lastCraftableBackpackId = key;
            }
        }
    }

    /**
     * Creates or updates one Curios item per upgrade key, without a slot type, and clears its
     * recipe list so that registerUpgradeRecipes is the only source of recipes. It runs before any
     * recipe is built, so the stack_upgrade_0 fallback below is in place when ingredients are
     * resolved. The item material defaults to PAPER.
     */
    private void registerUpgradeItems(FileConfiguration config) {
        if (config == null || !config.contains("upgrades")) return;
        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_INGOT");
        for (String key : config.getConfigurationSection("upgrades").getKeys(false)) {
            if (!copperAvailable && "stack_upgrade_0".equals(key)) {
                // stack_upgrade_0 requires COPPER_INGOT, which this server lacks.
                // Map it to a fallback so other recipes referencing it still resolve
                recipeChainFallbacks.put("stack_upgrade_0", "upgrade_base");
                continue;
            }
            // Already added in loadDefinitions; the set ignores the repeat.
            registeredUpgradeIds.add(key);
            String path = "upgrades." + key + ".";
            String name = config.getString(path + "name", "§bUpgrade");
            String itemType = config.getString(path + "item", "PAPER");
            String itemModel = config.getString(path + "item_model");
            int customModelData = config.getInt(path + "custom_model_data", -1);
            List<String> lore = config.getStringList(path + "lore");

            ItemData itemData = curiosApi.createItem(plugin, key);
            if (itemData == null) {
                itemData = curiosApi.getItemData(key);
            }
            if (itemData != null) {
                itemData.setDisplayName(name);
                itemData.setMaterial(itemType);
                itemData.setItemModel(itemModel);
                if (customModelData >= 0) itemData.setCustomModelData(customModelData);
                if (!lore.isEmpty()) itemData.setLore(lore);
                itemData.setRecipes(Collections.emptyList()); // Clear old recipes
                curiosApi.saveItemData(key);
            }
        }
    }

    /**
     * Upgrades read only the singular recipe section, and the result is ignored, so an upgrade
     * whose recipe fails gets no entry in recipeChainFallbacks.
     */
    private void registerUpgradeRecipes(FileConfiguration config) {
        if (config == null || !config.contains("upgrades")) return;
        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_INGOT");
        for (String key : config.getConfigurationSection("upgrades").getKeys(false)) {
            if (!copperAvailable && "stack_upgrade_0".equals(key)) continue;
            String path = "upgrades." + key + ".";
            if (config.contains(path + "recipe")) {
                loadAndRegisterRecipe(config, path, key, "upgrade");
            }
        }
    }

    /**
     * Builds one recipe from an entry of a backpack's recipes list. A missing or non-string type
     * means SHAPED, and an unknown type name also falls back to SHAPED. It returns false as soon
     * as any ingredient material is unavailable, registering nothing; otherwise it registers the
     * recipe and returns true, even when no ingredients were given. Entries that are not strings
     * are skipped without notice.
     */
    private boolean loadAndRegisterRecipeFromMap(Map<?, ?> recipeMap, String itemKey, String itemType) {
        Object typeObj = recipeMap.get("type");
        String recipeTypeStr = (typeObj instanceof String) ? (String) typeObj : "SHAPED";
        RecipeData.RecipeType rType;
        try {
            rType = RecipeData.RecipeType.valueOf(recipeTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            rType = RecipeData.RecipeType.SHAPED;
        }
        RecipeData recipe = new RecipeData(rType);

        if (rType == RecipeData.RecipeType.SHAPELESS) {
            Object ingredientsObj = recipeMap.get("ingredients");
            if (ingredientsObj instanceof List) {
                List<?> ingredients = (List<?>) ingredientsObj;
                // Shapeless entries get generated keys in list order: the first is 'A' and the
                // third is 'C'.
                int idx = 0;
                for (Object ing : ingredients) {
                    if (ing instanceof String) {
                        String resolved = resolveIngredient((String) ing);
                        // Check material availability; skip recipe if any material is missing
                        if (!isRecipeMaterialAvailable(resolved)) return false;
                        recipe.addIngredient((char) ('A' + idx++), resolved);
                    }
                }
            }
        } else if (rType == RecipeData.RecipeType.SHAPED) {
            // Shape rows must be strings; other entries are dropped before normalizeShape pads the
            // rows to three.
            Object shapeObj = recipeMap.get("shape");
            if (shapeObj instanceof List) {
                List<String> shapeList = new ArrayList<>();
                for (Object s : (List<?>) shapeObj) {
                    if (s instanceof String) shapeList.add((String) s);
                }
                recipe.setShape(normalizeShape(shapeList));
            }
            Object ingredientsObj = recipeMap.get("ingredients");
            // Two layouts are accepted: a map of key to item, or a list of one-entry maps. Only
            // the first character of each key is used, so a key 'AB' registers under 'A'.
            if (ingredientsObj instanceof Map) {
                Map<?, ?> ingredients = (Map<?, ?>) ingredientsObj;
                for (Map.Entry<?, ?> entry : ingredients.entrySet()) {
                    if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                        String resolved = resolveIngredient((String) entry.getValue());
                        if (!isRecipeMaterialAvailable(resolved)) return false;
                        recipe.addIngredient(((String) entry.getKey()).charAt(0), resolved);
                    }
                }
            } else if (ingredientsObj instanceof List) {
                List<?> ingredientsList = (List<?>) ingredientsObj;
                for (Object entryObj : ingredientsList) {
                    if (entryObj instanceof Map) {
                        Map<?, ?> entryMap = (Map<?, ?>) entryObj;
                        for (Map.Entry<?, ?> entry : entryMap.entrySet()) {
                            if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                                String resolved = resolveIngredient((String) entry.getValue());
                                if (!isRecipeMaterialAvailable(resolved)) return false;
                                recipe.addIngredient(((String) entry.getKey()).charAt(0), resolved);
                            }
                        }
                    }
                }
            }
        } else if (rType == RecipeData.RecipeType.SMITHING) {
            Object baseObj = recipeMap.get("base");
            Object additionObj = recipeMap.get("addition");
            Object templateObj = recipeMap.get("template");
            String base = (baseObj instanceof String) ? resolveIngredient((String) baseObj) : null;
            String addition = (additionObj instanceof String) ? resolveIngredient((String) additionObj) : null;
            String template = (templateObj instanceof String) ? resolveIngredient((String) templateObj) : null;
            // Smithing requires base + addition. Template is optional — skip only if base or addition is missing.
            if (base == null || addition == null) return false;
            if (!isRecipeMaterialAvailable(base) || !isRecipeMaterialAvailable(addition)) return false;
            // Validate template material if present
            if (template != null && !isRecipeMaterialAvailable(template)) {
                template = null;
            }
            recipe.setBaseItem(base);
            recipe.setAdditionItem(addition);
            recipe.setTemplateItem(template);
        }
        curiosApi.registerItemRecipe(itemKey, recipe);
        return true;
    }

    /**
     * Splits the configured drop chance among the enabled tiers by weight and registers one drop
     * per tier and entity type under the backpack id. A tier is skipped if it is disabled, if its
     * required material is missing or if its backpack id is not registered, and skipped tiers do
     * not count toward the total weight. Entity type names are uppercased.
     */
    private void registerMobDrops() {
        ConfigManager configManager = plugin.getConfigManager();

        if (!configManager.isMobDropsEnabled()) {
            plugin.getLogger().info("Backpack mob drops disabled in config.");
            return;
        }

        double baseChance = configManager.getMobDropChance();
        List<String> entityTypes = configManager.getMobDropEntityTypes();
        Map<String, ConfigManager.MobDropTier> tiers = configManager.getMobDropTiers();
        boolean showModel = configManager.isShowModelOnMob();

        // Calculate total weight across enabled and available tiers
        int totalWeight = 0;
        List<ConfigManager.MobDropTier> availableTiers = new ArrayList<>();
        for (ConfigManager.MobDropTier tier : tiers.values()) {
            if (!tier.isEnabled()) continue;
            // Check if required material exists on this server version
            if (tier.getRequiresMaterial() != null &&
                VersionUtil.getMaterial(tier.getRequiresMaterial()) == null) {
                plugin.getLogger().info("Mob drop tier '" + tier.getBackpackId() +
                    "' skipped — required material '" + tier.getRequiresMaterial() +
                    "' not available on this server version.");
                continue;
            }
            if (registeredBackpackIds.contains(tier.getBackpackId())) {
                availableTiers.add(tier);
                totalWeight += tier.getWeight();
            } else {
                plugin.getLogger().warning("Mob drop tier references unknown backpack: " + tier.getBackpackId());
            }
        }

        if (availableTiers.isEmpty() || totalWeight <= 0) {
            plugin.getLogger().info("No valid mob drop tiers available.");
            return;
        }

        FileConfiguration bpConfig = configManager.getBackpacksConfig();
        int registered = 0;

        for (ConfigManager.MobDropTier tier : availableTiers) {
            // The double cast keeps the ratio from becoming an integer 0. Example: a base chance
            // of 0.05 with weights 3 and 1 gives 0.0375 and 0.0125, which together are still 0.05.
            double tierChance = baseChance * ((double) tier.getWeight() / totalWeight);
            String backpackId = tier.getBackpackId();

            for (String entityType : entityTypes) {
                MobDropData mobDrop = new MobDropData(entityType.toUpperCase(), tierChance, 1, 1);

                // Model data is read from the backpack's config section, with CARROT_ON_A_STICK
                // when the section has no item key.
                if (showModel) {
                    String bpPath = "backpacks." + backpackId + ".";
                    String itemType = bpConfig.getString(bpPath + "item", "CARROT_ON_A_STICK");
                    String itemModel = bpConfig.getString(bpPath + "item_model");
                    int cmd = bpConfig.getInt(bpPath + "custom_model_data", -1);

                    mobDrop.setModelEnabled(true);
                    mobDrop.setModelItem(itemType);
                    mobDrop.setModelItemModel(itemModel);
                    if (cmd >= 0) mobDrop.setModelCustomModelData(cmd);
                }

                curiosApi.registerItemMobDrop(backpackId, mobDrop);
                registered++;
            }

            // The same model values are also stored through setMobDropModelConfig for each entity
            // type, once per tier after its drops are added.
            if (showModel) {
                String bpPath = "backpacks." + backpackId + ".";
                String itemType = bpConfig.getString(bpPath + "item", "CARROT_ON_A_STICK");
                String itemModel = bpConfig.getString(bpPath + "item_model");
                int cmd = bpConfig.getInt(bpPath + "custom_model_data", -1);
                for (String entityType : entityTypes) {
                    curiosApi.setMobDropModelConfig(backpackId, entityType.toUpperCase(), true, itemType,
                            cmd >= 0 ? cmd : null, itemModel);
                }
            }

            // Saved once per backpack, after all of its drops and model settings are in place.
            curiosApi.saveItemData(backpackId);
        }

        plugin.getLogger().info("Registered " + registered + " backpack mob drop entries across " +
            availableTiers.size() + " tiers and " + entityTypes.size() + " entity types.");
    }

    /**
     * Forward lookup: if the name is an alias key and the server knows its target, the target is
     * returned. Reverse lookup: if the name equals a target and the server knows the old key, the
     * key is returned. Otherwise the input comes back unchanged, in its original case. Example: on
     * a server with GLISTERING_MELON_SLICE, 'glistering_melon' becomes 'GLISTERING_MELON_SLICE'.
     */
    private String resolveMaterialAlias(String material) {
        if (material == null) return null;
        String alias = MATERIAL_ALIASES.get(material.toUpperCase());
        if (alias != null && VersionUtil.getMaterial(alias) != null) return alias;
        for (Map.Entry<String, String> entry : MATERIAL_ALIASES.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(material) && VersionUtil.getMaterial(entry.getKey()) != null) {
                return entry.getKey();
            }
        }
        return material;
    }

    /**
     * Null or empty counts as available, and so does any name with a colon or dot, which is left
     * for Curios to resolve. Registered backpack and upgrade ids pass regardless of case; any
     * other name must resolve, through the aliases, to a material this server has.
     */
    private boolean isRecipeMaterialAvailable(String material) {
        if (material == null || material.isEmpty()) return true;
        if (material.contains(":") || material.contains(".")) return true;
        String upper = material.toUpperCase();
        // Check if it's a registered backpack/upgrade ID (always valid in backpack recipes)
        if (registeredBackpackIds.stream().anyMatch(id -> id.equalsIgnoreCase(upper)) ||
            registeredUpgradeIds.stream().anyMatch(id -> id.equalsIgnoreCase(upper))) return true;
        // Resolve material alias (e.g., GLISTERING_MELON → GLISTERING_MELON_SLICE)
        String resolved = resolveMaterialAlias(upper);
        return VersionUtil.getMaterial(resolved) != null;
    }

    /**
     * Turns a config ingredient into the string stored in the recipe, in this order: drop the
     * p_backpack: prefix, apply one level of recipeChainFallbacks, then alias plain material
     * names. The fallback chain is not followed further, so if A maps to B and B maps to C, A
     * becomes B. Because the fallback comes before aliasing, a fallback target can still be
     * aliased.
     */
    private String resolveIngredient(String ingVal) {
        if (ingVal == null) return null;
        // Strip old p_backpack: prefix for backwards compat
        if (ingVal.startsWith("p_backpack:")) ingVal = ingVal.substring("p_backpack:".length());
        // Resolve chained ingredients: if this ingredient was skipped, substitute with fallback
        if (recipeChainFallbacks.containsKey(ingVal)) {
            String fallback = recipeChainFallbacks.get(ingVal);
            plugin.getLogger().info("Recipe ingredient '" + ingVal +
                "' was skipped, substituting '" + fallback + "'.");
            ingVal = fallback;
        }
        // Resolve material aliases for vanilla materials not plain IDs
        if (!registeredBackpackIds.contains(ingVal) && !registeredUpgradeIds.contains(ingVal) &&
            !ingVal.contains(":") && !ingVal.contains(".")) {
            ingVal = resolveMaterialAlias(ingVal);
        }
        return ingVal;
    }

    /**
     * Reads the singular recipe section. SMITHING follows the same rules as in
     * loadAndRegisterRecipeFromMap; every other type reads a shape and an ingredients section
     * keyed by single characters. Keys longer than one character are still checked for
     * availability but are not added to the recipe. The first unavailable material logs a warning
     * and returns false before anything is registered.
     */
    private boolean loadAndRegisterRecipe(FileConfiguration config, String path, String itemKey, String itemType) {
        String recipeTypeStr = config.getString(path + "recipe.type", "SHAPED").toUpperCase();
        RecipeData.RecipeType rType;
        try {
            rType = RecipeData.RecipeType.valueOf(recipeTypeStr);
        } catch (IllegalArgumentException e) {
            rType = RecipeData.RecipeType.SHAPED;
        }
        RecipeData recipe = new RecipeData(rType);
        // Callers check that the recipe path exists before calling.
        Map<String, Object> recipeMap = config.getConfigurationSection(path + "recipe").getValues(false);

        if (rType == RecipeData.RecipeType.SMITHING) {
            Object baseObj = recipeMap.get("base");
            Object additionObj = recipeMap.get("addition");
            Object templateObj = recipeMap.get("template");
            String base = (baseObj instanceof String) ? resolveIngredient((String) baseObj) : null;
            String addition = (additionObj instanceof String) ? resolveIngredient((String) additionObj) : null;
            String template = (templateObj instanceof String) ? resolveIngredient((String) templateObj) : null;
            if (base == null || addition == null) return false;
            if (!isRecipeMaterialAvailable(base) || !isRecipeMaterialAvailable(addition)) return false;
            if (template != null && !isRecipeMaterialAvailable(template)) template = null;
            recipe.setBaseItem(base);
            recipe.setAdditionItem(addition);
            recipe.setTemplateItem(template);
        } else {
            List<String> shapeList = config.getStringList(path + "recipe.shape");
            if (!shapeList.isEmpty()) {
                recipe.setShape(normalizeShape(shapeList));
            }

            if (config.contains(path + "recipe.ingredients")) {
                for (String ingKey : config.getConfigurationSection(path + "recipe.ingredients").getKeys(false)) {
                    String ingVal = resolveIngredient(config.getString(path + "recipe.ingredients." + ingKey));

                    // Check material availability; skip recipe if material doesn't exist on this server
                    if (!isRecipeMaterialAvailable(ingVal)) {
                        plugin.getLogger().warning("Material '" + ingVal +
                            "' not available on server version " + VersionUtil.getVersionString() +
                            ", skipping recipe for " + itemType + " '" + itemKey + "'.");
                        return false;
                    }

                    if (ingKey.length() == 1) recipe.addIngredient(ingKey.charAt(0), ingVal);
                }
            }
        }

        curiosApi.registerItemRecipe(itemKey, recipe);
        return true;
    }

    /**
     * Underscores become spaces so YAML rows can mark blanks, each row is padded or cut to three
     * characters, and missing rows are blank. Example: ["_X", "XXXX"] gives " X ", "XXX" and a
     * blank row.
     */
    private String[] normalizeShape(List<String> shapeList) {
        String[] shape = new String[3];
        for (int i = 0; i < 3; i++) {
            String row = "";
            if (i < shapeList.size()) {
                row = shapeList.get(i).replace('_', ' ');
            }
            // Pad or truncate each row to exactly 3 characters
            if (row.length() <= 3) {
                while (row.length() < 3) row += " ";
            } else {
                row = row.substring(0, 3);
            }
            shape[i] = row;
        }
        return shape;
    }

    /**
     * Handles the transfer event that matchCustomBackpackRecipe fires. It copies the source
     * backpack's UUID onto the result and adds the UUID lore line unless one is already present,
     * changing the event's result stack in place. Nothing happens when the source is not a
     * backpack or has no UUID. The lore check keeps the line single when the caller copies the
     * UUID again.
     */
    @EventHandler
    public void onRecipeTransfer(CuriosRecipeTransferEvent event) {
        ItemStack source = event.getSource();
        ItemStack result = event.getResult();
        if (!isBackpack(source) || result == null || result.getItemMeta() == null) return;

        ItemMeta sourceMeta = source.getItemMeta();
        ItemMeta resultMeta = result.getItemMeta();

        PersistentDataContainer sourceContainer = sourceMeta.getPersistentDataContainer();
        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

        if (sourceContainer.has(backpackUuidKey, PersistentDataType.STRING)) {
            String uuid = sourceContainer.get(backpackUuidKey, PersistentDataType.STRING);
            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, uuid);

            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
            boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
            if (!hasUuidLine) {
                lore.add("§8UUID: " + uuid);
            }
            resultMeta.setLore(lore);
            result.setItemMeta(resultMeta);
        }
    }

    /**
     * Gives a crafted backpack its UUID and record, or links it to the record named by a UUID it
     * already carries; non-backpack results are ignored inside processBackpackResult.
     */
    @EventHandler
    public void onCraft(CraftItemEvent event) {
        processBackpackResult(event.getInventory().getResult());
    }

    /**
     * Compares the inventory type by name, so no SMITHING enum constant is referenced. If the
     * result lacks a UUID, the first backpack in the smithing slots that has one lends it,
     * together with its lore line, so the upgraded item keeps the old contents;
     * processBackpackResult then updates that record's type and size.
     */
    @EventHandler
    public void onSmithingResultClick(InventoryClickEvent event) {
        // Handles clicks on the smithing table result slot
        if (event.getInventory() == null) return;
        String typeName = event.getInventory().getType().name();
        if (!"SMITHING".equals(typeName)) return;
        if (event.getSlotType() != InventoryType.SlotType.RESULT) return;

        ItemStack result = event.getCurrentItem();
        if (result == null || !isBackpack(result)) return;

        ItemMeta resultMeta = result.getItemMeta();
        PersistentDataContainer resultPdc = resultMeta.getPersistentDataContainer();

        String existingUuid = resultPdc.get(backpackUuidKey, PersistentDataType.STRING);
        if (existingUuid == null) {
            // Copy UUID from base item in smithing slots
            Inventory smithingInv = event.getInventory();
            for (int i = 0; i < smithingInv.getSize(); i++) {
                ItemStack slot = smithingInv.getItem(i);
                if (slot == null || !isBackpack(slot) || !slot.hasItemMeta()) continue;
                String sourceUuid = slot.getItemMeta().getPersistentDataContainer()
                        .get(backpackUuidKey, PersistentDataType.STRING);
                if (sourceUuid != null) {
                    resultPdc.set(backpackUuidKey, PersistentDataType.STRING, sourceUuid);
                    List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
                    boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
                    if (!hasUuidLine) {
                        lore.add("§8UUID: " + sourceUuid);
                    }
                    resultMeta.setLore(lore);
                    result.setItemMeta(resultMeta);
                    break;
                }
            }
        }

        // Process backpack UUID assignment
        processBackpackResult(result);
    }

    /**
     * Listens for SmithItemEvent through reflection: the event class is loaded by name, and
     * getResult is looked up on the inventory's runtime class. Exceptions thrown while handling an
     * event are swallowed. This handler and onSmithingResultClick can both process the same
     * result; the second call finds the UUID and the already updated type, so it changes only the
     * model.
     */
    private void registerSmithItemHandler() {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> smithClass = (Class<? extends Event>) Class.forName("org.bukkit.event.inventory.SmithItemEvent");
            // An empty listener serves as the owner object that registerEvent requires.
            Listener smithListener = new Listener() {};
            Bukkit.getPluginManager().registerEvent(smithClass, smithListener, EventPriority.NORMAL, (listener, event) -> {
                if (smithClass.isInstance(event)) {
                    try {
                        InventoryEvent invEvent = (InventoryEvent) event;
                        Inventory inv = invEvent.getInventory();
                        // Use reflection to call getResult() on the inventory
                        Method getResult = inv.getClass().getMethod("getResult");
                        ItemStack result = (ItemStack) getResult.invoke(inv);
                        processBackpackResult(result);
                    } catch (Exception ignored) {}
                }
            }, plugin);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register SmithItemEvent handler: " + e.getMessage());
        }
    }

    public boolean isRegisteredBackpack(String id) {
        return registeredBackpackIds.contains(id);
    }

    /**
     * Called by the craft and smithing handlers; results that are not backpacks return at once.
     * isBackpack guarantees that the Curios id is a registered backpack id, and that id becomes
     * the record's type. Both branches end by setting the item's model from the record's type and
     * color.
     */
    void processBackpackResult(ItemStack result) {
        if (result == null || !isBackpack(result)) return;

        ItemMeta resultMeta = result.getItemMeta();
        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

        String resultId = resultContainer.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
        String uuidStr = resultContainer.get(backpackUuidKey, PersistentDataType.STRING);
        String initialColor = resultContainer.get(colorKey, PersistentDataType.STRING);

        BackpackData data;
        // The item already carries a UUID, for example from a tier upgrade that copied it from the
        // source backpack. If its data is found (in memory or storage) and the type changed, the
        // record takes the new type and is resized to that type's slot count. If no data is
        // found, a fresh record is made with no color.
        if (uuidStr != null) {
            data = getBackpackData(uuidStr);
            if (data != null) {
                if (!data.getType().equals(resultId)) {
                    data.setType(resultId);
                    data.resize(getBackpackSlots(resultId));
                    saveBackpacks();
                }
            } else {
                data = new BackpackData(UUID.fromString(uuidStr), resultId, null);
                backpacks.put(uuidStr, data);
                saveBackpacks();
            }
        } else {
            // A fresh backpack: a new random UUID goes into the item and into a lore line, and the
            // record takes its color from colorKey if the item carried one.
            UUID newUuid = UUID.randomUUID();
            uuidStr = newUuid.toString();
            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, uuidStr);

            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
            lore.add("§8UUID: " + uuidStr);
            resultMeta.setLore(lore);
            result.setItemMeta(resultMeta);

            data = new BackpackData(newUuid, resultId, initialColor);
            backpacks.put(uuidStr, data);
            // The color now lives in the record, so the copy on the item is removed.
            if (initialColor != null) {
                resultMeta.getPersistentDataContainer().remove(colorKey);
                result.setItemMeta(resultMeta);
            }
            saveBackpacks();
        }

        updateBackpackItem(result, data);
    }

    /**
     * YAML mode writes the whole file synchronously. Storage mode upserts every dirty record and
     * blocks until all the writes finish. Dirty flags are cleared before the writes complete, and
     * a failure is only logged.
     */
    public void shutdown() {
        if (storageAPI == null) {
            performSaveLegacy();
            return;
        }

        // Flush ALL modified backpacks to database synchronously on shutdown
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (BackpackData data : backpacks.values()) {
            if (data.isDirty()) {
                futures.add(saveBackpackToDb(data));
                data.setDirty(false);
            }
        }
        if (!futures.isEmpty()) {
            plugin.getLogger().info("Saving " + futures.size() + " modified backpack(s) to storage...");
            try {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save backpacks during shutdown", e);
            }
        }
    }

    /**
     * Save a single BackpackData to the database. Uses upsert.
     * @return CompletableFuture that completes when the save is done
     */
    private CompletableFuture<Void> saveBackpackToDb(BackpackData data) {
        if (storageAPI == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Column names must match the table created in loadBackpacks and the reads in
        // preloadBackpack and getBackpackData; the uuid column is the upsert key.
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("uuid", data.getUuid().toString());
        rowData.put("type", data.getType());
        rowData.put("color", data.getColor());
        rowData.put("jukebox_disc", data.getJukeboxDisc());
        rowData.put("inventory", data.getItemsBase64());
        rowData.put("upgrades", data.getUpgradesBase64());

        List<String> pks = Arrays.asList("uuid");
        return storageAPI.upsertRow("probably_backpacks", rowData, pks);
    }

    /**
     * Save a backpack to the database asynchronously (fire-and-forget).
     * Used during normal gameplay operations.
     */
    private void saveBackpackToDbAsync(BackpackData data) {
        saveBackpackToDb(data).exceptionally(ex -> {
            plugin.getLogger().log(Level.WARNING, "Failed to save backpack " + data.getUuid() + " to database", ex);
            return null;
        });
    }

    /**
     * Load all backpacks from the database into memory.
     */
    private void loadBackpacks() {
        // With storage, no rows are read at startup; records enter memory through preloadBackpack
        // or getBackpackData. This method only creates the table, blocking until it is done, and
        // migrates a leftover YAML file: its records are loaded into memory, all upserted and
        // awaited, and then the file is renamed.
        if (storageAPI == null) {
            // Legacy mode: fall back to YAML
            loadBackpacksLegacy();
            return;
        }

        // Register custom table
        Map<String, String> sqliteCols = new HashMap<>();
        sqliteCols.put("uuid", "VARCHAR(36)");
        sqliteCols.put("type", "VARCHAR(64)");
        sqliteCols.put("color", "VARCHAR(32)");
        sqliteCols.put("jukebox_disc", "VARCHAR(64)");
        sqliteCols.put("inventory", "LONGTEXT");
        sqliteCols.put("upgrades", "LONGTEXT");

        // The SQLite and MySQL column maps are identical; both are passed because registerTable
        // takes one map per backend.
        Map<String, String> mysqlCols = new HashMap<>();
        mysqlCols.put("uuid", "VARCHAR(36)");
        mysqlCols.put("type", "VARCHAR(64)");
        mysqlCols.put("color", "VARCHAR(32)");
        mysqlCols.put("jukebox_disc", "VARCHAR(64)");
        mysqlCols.put("inventory", "LONGTEXT");
        mysqlCols.put("upgrades", "LONGTEXT");

        List<String> pks = Arrays.asList("uuid");
        try {
            // Blocks the constructor until the table exists; a failure is logged and startup
            // continues.
            storageAPI.registerTable("probably_backpacks", sqliteCols, mysqlCols, pks).join();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to register custom table probably_backpacks", e);
        }

        // Check if YAML file exists — migrate if it does
        if (dataFile.exists()) {
            plugin.getLogger().info("Found legacy backpack_data.yml. Migrating to database...");
            loadBackpacksLegacy();
            // Save all loaded backpacks to database
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (BackpackData data : backpacks.values()) {
                futures.add(saveBackpackToDb(data));
            }
            if (!futures.isEmpty()) {
                try {
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    plugin.getLogger().info("Successfully migrated " + futures.size() + " backpack(s) to database.");
                } catch (Exception e) {
                    // The start stops here and the file keeps its name, so the next start migrates again
                    throw new IllegalStateException("Failed to complete backpack migration", e);
                }
            }
            // Rename old file
            File migrated = new File(dataFile.getParentFile(), dataFile.getName() + ".migrated");
            // If the rename fails the file stays, and the next start imports it again; the
            // upserts, keyed by uuid, write the same rows.
            if (dataFile.renameTo(migrated)) {
                plugin.getLogger().info("Successfully renamed legacy file to " + migrated.getName());
            } else {
                plugin.getLogger().warning("Could not rename legacy file " + dataFile.getName());
            }
            return;
        }

    }

    /**
     * Legacy YAML loading (fallback if database is not available).
     */
    private void loadBackpacksLegacy() {
        // Reads every record into memory. Each key under backpacks must parse as a UUID; a key
        // that does not throws IllegalArgumentException out of the loop. Defaults are a
        // leather_backpack type, no color and an empty inventory. Upgrades stored as a YAML list
        // are an older format and are replaced with an empty string.
        if (!dataFile.exists()) return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        if (config.contains("backpacks")) {
            for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                String type = config.getString("backpacks." + key + ".type", "leather_backpack");
                String color = config.getString("backpacks." + key + ".color", null);
                BackpackData data = new BackpackData(uuid, type, color);
                data.setJukeboxDisc(config.getString("backpacks." + key + ".jukeboxDisc", null));
                data.setItemsBase64(config.getString("backpacks." + key + ".inventory", ""));
                if (config.isList("backpacks." + key + ".upgrades")) {
                    plugin.getLogger().warning("Legacy upgrade data found for " + key + ". Clearing upgrades as format changed.");
                    data.setUpgradesBase64("");
                } else {
                    data.setUpgradesBase64(config.getString("backpacks." + key + ".upgrades", ""));
                }
                // Marked clean after loading; in storage mode the migration still upserts every
                // record, whatever this flag says.
                data.setDirty(false);
                backpacks.put(key, data);
            }
        }
    }

    /**
     * Serialize all backpacks to a YAML string (legacy format).
     * Used by the legacy YAML saves.
     */
    private synchronized String serializeBackpacksToString() {
        // Snapshots the whole map into YAML text. It is synchronized on this object, like
        // performSaveLegacy, so a shutdown write and a scheduled serialization never build the
        // text at the same time.
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, BackpackData> entry : backpacks.entrySet()) {
            String key = entry.getKey();
            BackpackData data = entry.getValue();
            config.set("backpacks." + key + ".type", data.getType());
            config.set("backpacks." + key + ".color", data.getColor());
            config.set("backpacks." + key + ".jukeboxDisc", data.getJukeboxDisc());
            config.set("backpacks." + key + ".inventory", data.getItemsBase64());
            config.set("backpacks." + key + ".upgrades", data.getUpgradesBase64());
        }
        return config.saveToString();
    }

    /**
     * Queues a backpack save. Only dirty (modified) backpacks are persisted to the database.
     * Batches multiple rapid changes into a single save pass via a 2-second delay.
     */
    public void saveBackpacks() {
        if (storageAPI == null) {
            // Legacy mode: fall back to YAML save
            saveBackpacksLegacy();
            return;
        }

        // While a pass is queued, later calls return here; their changes are still written because
        // the task reads the dirty flags when it runs, not when it was queued.
        if (saveQueued) return;
        saveQueued = true;

        // Batch 40 ticks: multiple backpack modifications within 2 seconds
        // collapse into a single save pass.
        // Only dirty backpacks are saved, and their dirty flag is cleared.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Reset before collecting, so a save request made during this pass queues another
            // pass.
            saveQueued = false;

            // Collect only dirty backpacks and clear their dirty flag
            List<BackpackData> dirtyBackpacks = new ArrayList<>();
            for (BackpackData data : backpacks.values()) {
                if (data.isDirty()) {
                    dirtyBackpacks.add(data);
                    data.setDirty(false);
                }
            }

            if (dirtyBackpacks.isEmpty()) return;

            // Save each dirty backpack individually
            for (BackpackData data : dirtyBackpacks) {
                saveBackpackToDbAsync(data);
            }
        }, 40L);
    }

    /**
     * Legacy YAML save (fallback).
     */
    private void saveBackpacksLegacy() {
        // Serializes on the main thread 40 ticks after the first request and writes the file on an
        // async thread. Every record in memory is written, changed or not. The flag is reset after
        // serialization, so a change made during the disk write queues another pass.
        if (saveQueued) return;
        saveQueued = true;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            String yamlString = serializeBackpacksToString();
            saveQueued = false;

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    Files.write(dataFile.toPath(), yamlString.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save backpacks: " + e.getMessage());
                }
            });
        }, 40L);
    }

    /**
     * Synchronous legacy save for shutdown.
     */
    private synchronized void performSaveLegacy() {
        // Used by shutdown in YAML mode: serializes and writes on the calling thread, without the
        // 40-tick delay.
        try {
            String yamlString = serializeBackpacksToString();
            Files.write(dataFile.toPath(), yamlString.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save backpacks: " + e.getMessage());
        }
    }

    /**
     * Swaps a trailing base for the color, so 'pb:backpack/leather/base' with red becomes
     * 'pb:backpack/leather/red'. The model is returned unchanged when the color is null or the
     * path does not end in /base, and null comes back for a type with no configured model.
     */
    public String getDyedModel(String type, String color) {
        String baseModel = baseItemModels.get(type);
        if (color == null) return baseModel;
        if (baseModel != null && baseModel.endsWith("/base")) {
            return baseModel.substring(0, baseModel.length() - 4) + color;
        }
        return baseModel;
    }

    /**
     * Calculates a consistent CustomModelData for any backpack color and type combination.
     * Uses: 100000 + (colorIndex * 100) + typeIndex
     */
    public Integer getDyedCMD(String type, String color) {
        // Example: iron_backpack (3) in red (14) gives 100000 + 1400 + 3 = 101403; an undyed
        // backpack or an unknown color uses index 0, so an undyed iron backpack gives 100003. A
        // type missing from TYPE_INDICES returns its configured value instead, which is -1 when
        // none was set and null for a type never registered.
        Integer typeIdx = TYPE_INDICES.get(type);
        if (typeIdx == null) {
            return baseCMDs.get(type); // Fallback for unexpected types
        }

        int colorIdx = 0;
        if (color != null) {
            colorIdx = COLOR_INDICES.getOrDefault(color.toLowerCase(), 0);
        }

        return 100000 + (colorIdx * 100) + typeIdx;
    }

    public NamespacedKey getColorKey() {
        return colorKey;
    }

    /**
     * Checks memory first. With storage, a miss runs a blocking query on the calling thread and
     * caches the row it finds; on failure it logs and returns null. In YAML mode a miss is simply
     * null, since every record was loaded at startup.
     */
    public BackpackData getBackpackData(String uuid) {
        if (uuid == null) return null;
        BackpackData data = backpacks.get(uuid);
        if (data == null && storageAPI != null) {
            // On-demand load from DB
            try {
                Map<String, Object> cond = new HashMap<>();
                cond.put("uuid", uuid);
                List<Map<String, Object>> rows = storageAPI.selectRows("probably_backpacks", cond).join();
                if (rows != null && !rows.isEmpty()) {
                    Map<String, Object> row = rows.get(0);
                    UUID u = UUID.fromString((String) row.get("uuid"));
                    String type = (String) row.get("type");
                    String color = (String) row.get("color");
                    data = new BackpackData(u, type, color);
                    data.setJukeboxDisc((String) row.get("jukebox_disc"));
                    data.setItemsBase64((String) row.get("inventory"));
                    data.setUpgradesBase64((String) row.get("upgrades"));
                    data.setDirty(false);
                    // Store in memory map
                    backpacks.put(uuid, data);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load backpack " + uuid + " from database", e);
            }
        }
        return data;
    }

    public void createBackpackData(String uuid) {
        createBackpackData(uuid, null);
    }

    /**
     * Creates a leather_backpack record only when none exists in memory or in storage; an existing
     * record keeps its type and color. The uuid string must parse as a UUID.
     */
    public void createBackpackData(String uuid, String color) {
        if (getBackpackData(uuid) == null) {
            BackpackData data = new BackpackData(UUID.fromString(uuid), "leather_backpack", color);
            backpacks.put(uuid, data);
            saveBackpacks();
        }
    }

    public NamespacedKey getBackpackUuidKey() {
        return backpackUuidKey;
    }

    /**
     * Only the back slot matters here. Loads start now, and the ability pass runs on the next
     * tick, so it reads the slot after this event has been handled.
     */
    @EventHandler
    public void onEquip(AccessoryEquipEvent event) {
        if (!"back".equalsIgnoreCase(event.getSlotType())) return;
        Player player = event.getPlayer();
        scanAndPreloadBackpacks(player);
        Bukkit.getScheduler().runTask(plugin, () -> updatePlayerAbilities(player));
    }

    /**
     * The player's ability entries go at once. After 100 ticks (5 seconds), any backpack not in
     * the back slot or inventory of an online player is dropped from memory when storage keeps it.
     * It is read back later through getBackpackData or preloadBackpack. The YAML file is written
     * from memory, so without storage nothing is dropped.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        magnetPlayers.remove(event.getPlayer().getUniqueId());
        feedingPlayers.remove(event.getPlayer().getUniqueId());
        pickupPlayers.remove(event.getPlayer().getUniqueId());
        if (storageAPI == null) return;
        
        // Memory management: smart eviction
        // Wait a bit for the event to fully process and check if any online players still need these backpacks
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The 100-tick delay gives the quitting player time to leave the online list. Every
            // record whose UUID is not found in some online player's back slot or inventory is
            // then removed, whichever player loaded it.
            Set<String> activeUuids = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Check Back Slot
                ItemStack backItem = curiosApi.getEquippedItem(p, "back", 0);
                if (isBackpack(backItem)) {
                    String uuid = getBackpackUuidFromItem(backItem);
                    if (uuid != null) activeUuids.add(uuid);
                }
                
                // Check Inventory
                for (ItemStack item : p.getInventory().getContents()) {
                    if (isBackpack(item)) {
                        String uuid = getBackpackUuidFromItem(item);
                        if (uuid != null) activeUuids.add(uuid);
                    }
                }
            }
            
            // Retain only UUIDs currently in use by online players
            backpacks.keySet().retainAll(activeUuids);
        }, 100L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only preload and scan backpacks for the joining player, not all backpacks
        scanAndPreloadBackpacks(player);
        // Refresh abilities for the joining player after a tiny delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> updatePlayerAbilities(player), 10L);
    }

    // ===========================================
    // Utility Methods
    // ===========================================

    public boolean isBackpack(ItemStack item) {
        // True only for items whose Curios id is a registered backpack id; missing meta or a null
        // Curios id key gives false.
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
        return id != null && registeredBackpackIds.contains(id);
    }

    public boolean isUpgradeItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
        return id != null && registeredUpgradeIds.contains(id);
    }

    /**
     * Stores a ground item in the backpack through addWithGuiSync, so an open GUI stays in step.
     * It returns true only when the whole stack went in, and the entity is then removed. On a
     * partial fit the ground stack shrinks to the leftover: 40 items with room for 25 leave 15 on
     * the ground and return false. Backpacks and blacklisted items are refused.
     */
    public boolean attemptPickup(Player player, Item itemEntity, BackpackData data) {
        if (player == null || itemEntity == null || data == null) return false;

        ItemStack itemStack = itemEntity.getItemStack();

        // Prevent recursive backpack storage
        if (isBackpack(itemStack)) return false;

        // Check blacklist before storing
        if (blacklistManager != null && blacklistManager.isBlacklisted(itemStack)) return false;

        int originalAmount = itemStack.getAmount();
        Map<Integer, ItemStack> leftovers = addWithGuiSync(data, itemStack);

        // If compacting upgrade is active, compact items right after adding
        if (CompactingUpgradeListener.hasCompactingUpgrade(data, curiosApi)) {
            // Compacting runs whenever the upgrade is present, even if nothing was stored, and
            // open GUIs are redrawn afterwards.
            CompactingUpgradeListener.compactItems(data, this);
            syncDataToOpenGuis(data);
        }

        if (leftovers.isEmpty()) {
            // All collected
            itemStack.setAmount(0);
            itemEntity.remove();
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
            saveBackpacks();
            return true;
        } else {
            // Partial collection or none
            ItemStack left = leftovers.get(0);
            // The leftover is read under key 0; the ground item is left alone when that entry is
            // missing or as large as the original stack.
            if (left != null && left.getAmount() < originalAmount) {
                // Update the ground item with what's left
                itemStack.setAmount(left.getAmount());
                itemEntity.setItemStack(itemStack);
                saveBackpacks();
            }
            return false;
        }
    }

    /**
     * Maps a backpack UUID to the GUI inventories now showing it. It is maintained by
     * registerOpenInventory and unregisterOpenInventory, and an emptied set is removed. The sync
     * helpers use it to push record changes into visible pages.
     */
    private final Map<UUID, Set<Inventory>> openInventories = new ConcurrentHashMap<>();

    public void registerOpenInventory(UUID backpackId, Inventory inv) {
        openInventories.computeIfAbsent(backpackId, k -> ConcurrentHashMap.newKeySet()).add(inv);
    }

    public void unregisterOpenInventory(UUID backpackId, Inventory inv) {
        if (openInventories.containsKey(backpackId)) {
            Set<Inventory> set = openInventories.get(backpackId);
            if (set != null) {
                set.remove(inv);
                if (set.isEmpty()) {
                    openInventories.remove(backpackId);
                }
            }
        }
    }

    /**
     * Returns an empty immutable set when nothing is open, so callers can iterate without a null
     * check.
     */
    public Set<Inventory> getOpenInventories(UUID backpackId) {
        return openInventories.getOrDefault(backpackId, Collections.emptySet());
    }

    /**
     * Redraws every open GUI of this backpack at that GUI's own page from the record, checking the
     * holder's UUID again.
     */
    private void syncDataToOpenGuis(BackpackData data) {
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);

        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) inv.getHolder();
                if (holder.uuid.equals(uuid)) {
                    loadPageFromData(inv, holder.page, data);
                }
            }
        }
    }

    /**
     * Uses only the first open GUI with a backpack holder. That GUI's page is copied into the
     * record first, so items the player moved in the GUI are not lost when the page is redrawn
     * from the record after the add; other open views of the same backpack are not redrawn here.
     */
    private Map<Integer, ItemStack> addWithGuiSync(BackpackData data, ItemStack item) {
        // Try to find an open inventory for this backpack
        Inventory openInv = null;
        int page = 0;

        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        if (!guis.isEmpty()) {
            for (Inventory inv : guis) {
                if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                    openInv = inv;
                    page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                    break;
                }
            }
        }

        if (openInv != null) {
            // Sync GUI -> Data (save current page contents so we don't overwrite with stale data)
            savePageToData(openInv, page, data);

            // Add item to Data
            int limit = getStackLimit(data, item.getType());
            Map<Integer, ItemStack> leftovers = data.addItem(item, limit);

            // Sync Data -> GUI (refresh to reflect new items)
            loadPageFromData(openInv, page, data);

            return leftovers;
        }

        // Fallback to normal data operation
        int limit = getStackLimit(data, item.getType());
        return data.addItem(item, limit);
    }

    public NamespacedKey getAmountKey() {
        return amountKey;
    }

    /**
     * Copies one GUI page into the record. The decoded array is grown to the type's slot count
     * when it is short, and never shrunk. Page 1 of a 60-slot backpack covers indices 45 to 59,
     * which is 15 GUI slots; a page past the end gives a count of zero or less and copies nothing.
     * Display items with amountKey become storage items: amount lines are removed from the lore,
     * the key is removed, and the real count becomes the amount. Empty GUI slots write null.
     */
    void savePageToData(Inventory inv, int page, BackpackData data) {
        // Load current storage
        ItemStack[] allItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());
        if (allItems.length < totalSlots) {
            ItemStack[] newArray = new ItemStack[totalSlots];
            System.arraycopy(allItems, 0, newArray, 0, allItems.length);
            allItems = newArray;
        }
        
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        // Update range
        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack guiItem = inv.getItem(i);
            if (guiItem != null && guiItem.hasItemMeta()) {
                PersistentDataContainer pdc = guiItem.getItemMeta().getPersistentDataContainer();
                if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                    // Big stack
                    int realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);

                    ItemStack storageItem = guiItem.clone();
                    ItemMeta meta = storageItem.getItemMeta();

                    // Remove display lore (for display only)
                    List<String> lore = meta.getLore();
                    if (lore != null) {
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        if (lore.isEmpty()) meta.setLore(null);
                        else meta.setLore(lore);
                    }

                    // Remove amount key so we can stack it
                    meta.getPersistentDataContainer().remove(amountKey);
                    
                    storageItem.setItemMeta(meta);
                    storageItem.setAmount(realAmount);
                    
                    allItems[startIndex + i] = storageItem;
                    continue;
                }
            }
            // Normal save
            allItems[startIndex + i] = guiItem;
        }
        data.setItemsBase64(BackpackData.toBase64(allItems));
    }

    /**
     * Draws one page from the record: each stored stack is cloned and turned into its display form
     * by createVisualItem, and an index past the stored array clears its slot. GUI slots at
     * itemsOnPage and above are not touched.
     */
    void loadPageFromData(Inventory inv, int page, BackpackData data) {
        ItemStack[] savedItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());
        
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        for (int i = 0; i < itemsOnPage; i++) {
            int itemIndex = startIndex + i;
            if (itemIndex < savedItems.length && savedItems[itemIndex] != null) {
                ItemStack item = savedItems[itemIndex].clone(); // Clone to avoid modifying storage
                ItemStack visualItem = BackpackGuiManager.createVisualItem(item, amountKey);
                inv.setItem(i, visualItem);
            } else {
                inv.setItem(i, null);
            }
        }
    }

    /**
     * Consumes one item from a backpack slot, enforcing synchronization with open GUIs.
     * This prevents desynchronization where item spawns out but remains in GUI.
     * Saves the open page into the data first, then works on the data's items.
     */
    public boolean consumeItemWithGuiSync(BackpackData data, int itemIndex) {
        // Find open inventory for this backpack to sync slot state
        Inventory openInv = null;
        int page = 0;
        
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }

        // 1. Save current GUI state to Data
        if (openInv != null) {
            savePageToData(openInv, page, data);
        }
        
        // 2. Work directly with data's items
        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0] : 
                            BackpackData.fromBase64(data.getItemsBase64());
        
        // itemIndex indexes the whole backpack, not a GUI slot. The method returns false for an
        // out-of-range index, an empty slot, AIR or an empty record. Otherwise it removes one
        // item, clears the slot when the count reaches zero, queues a save and redraws the first
        // open GUI.
        if (itemIndex < 0 || itemIndex >= items.length || items[itemIndex] == null) {
            return false;
        }

        ItemStack target = items[itemIndex];
        
        // Never try to consume AIR items
        if (target.getType() == Material.AIR) {
            return false;
        }
        
        target.setAmount(target.getAmount() - 1);
        if (target.getAmount() <= 0) {
            items[itemIndex] = null;
        }
        
        // 3. Inform Data about the consumption
        data.setItemsBase64(BackpackData.toBase64(items));
        saveBackpacks();

        // 4. Force GUI refresh to match updated Data
        if (openInv != null) {
            loadPageFromData(openInv, page, data);
        }

        return true;
    }

    /**
     * Finds and removes up to maxStackSize of a matching item from the backpack. Returns null if not found.
     * This ensures BigStacks with large visual counts don't accidentally release huge amounts.
     */
    public ItemStack findAndTakeStack(BackpackData data, ItemStack matchItem) {
        // Takes from the first similar stack, up to the vanilla maximum for the type. Example:
        // with 300 cobblestone stored it returns a stack of 64 and leaves 236; with 20 stored it
        // returns all 20 and empties the slot. The returned stack is a clone; null means nothing
        // matched.
        if (data == null || matchItem == null) return null;
        
        // Sync with GUI if open
        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }

        if (openInv != null) {
            savePageToData(openInv, page, data);
        }
        
        // Work directly with backpack data (authoritative)
        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0] : 
                            BackpackData.fromBase64(data.getItemsBase64());
        
        ItemStack found = null;
        int foundIndex = -1;
        
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].isSimilar(matchItem)) {
               found = items[i];
               foundIndex = i;
               break;
            }
        }
        
        if (found != null) {
            // Take only what we can naturally stack, keep the rest in backpack
            int maxStack = matchItem.getType().getMaxStackSize();
            int takeAmount = Math.min(found.getAmount(), maxStack);
            int remainder = found.getAmount() - takeAmount;
            
            ItemStack taken = found.clone();
            taken.setAmount(takeAmount);
            
            // Update backpack: subtract taken amount, keep remainder
            if (remainder > 0) {
                items[foundIndex].setAmount(remainder);
            } else {
                items[foundIndex] = null;
            }
            
            // Sync changes
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();

            if (openInv != null) {
                loadPageFromData(openInv, page, data);
            }
            
            return taken;
        }
        
        return null;
    }

    /**
     * Unstacks items that exceed their normal maximum stack size back into the backpack.
     * Overflow that doesn't fit goes to the player's inventory or is dropped.
     */
    public void unstackItems(BackpackData data, Player player) {
        // Shrinks every stack above its vanilla maximum to that maximum, strips the big-stack key
        // and the amount lore, and re-adds the excess using the record's current stack limit.
        // Whatever addItem cannot place goes into the player's inventory and then onto the ground,
        // so player must be non-null whenever overflow does not fit. Example: a slot of 200 dirt
        // with limit 64 keeps 64 and re-adds 136.
        if (data == null) return;

        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        List<ItemStack> overflow = new ArrayList<>();
        boolean changed = false;

        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) continue;

            int maxStack = item.getType().getMaxStackSize();
            int realAmount = item.getAmount();

            // Check for custom big stack amount in PDC
            if (item.hasItemMeta()) {
                PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                    realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                }
            }

            if (realAmount > maxStack) {
                int excess = realAmount - maxStack;
                item.setAmount(maxStack);
                
                // Clear BigStack metadata from the kept stack
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().remove(amountKey);
                List<String> lore = meta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty()) meta.setLore(null);
                    else meta.setLore(lore);
                }
                item.setItemMeta(meta);
                
                changed = true;
                ItemStack overflowItem = item.clone();
                ItemMeta om = overflowItem.getItemMeta();
                om.getPersistentDataContainer().remove(amountKey);
                om.setLore(null);
                overflowItem.setItemMeta(om);
                overflowItem.setAmount(excess);
                overflow.add(overflowItem);
            }
        }

        if (changed) {
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();
            syncDataToOpenGuis(data);
        }

        // The overflow is added after the shrunk stacks have been encoded into the record, so
        // addItem sees the freed space.
        for (ItemStack item : overflow) {
            Map<Integer, ItemStack> leftovers = data.addItem(item, getStackLimit(data, item.getType()));
            if (!leftovers.isEmpty()) {
                ItemStack remaining = leftovers.get(0);
                // Drop leftover to player or floor
                HashMap<Integer, ItemStack> playerLeftovers = player.getInventory().addItem(remaining);
                if (!playerLeftovers.isEmpty()) {
                    ItemStack left = playerLeftovers.get(0);
                    player.getWorld().dropItem(player.getLocation(), left);
                }
            }
        }
        
        if (!overflow.isEmpty()) {
            saveBackpacks();
            syncDataToOpenGuis(data);
        }
    }

    /**
     * Applies the model chosen by getDyedModel and getDyedCMD for the record's type and color; an
     * item without meta is left unchanged.
     */
    public void updateBackpackItem(ItemStack item, BackpackData data) {
        if (item == null || data == null) return;
        updateBackpackItem(item, data.getType(), data.getColor());
    }

    public void updateBackpackItem(ItemStack item, String type, String color) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        String dyedModel = getDyedModel(type, color);
        Integer dyedCMD = getDyedCMD(type, color);

        VersionUtil.setItemModelSafe(meta, dyedModel, dyedCMD);
        item.setItemMeta(meta);
    }

    // ===========================================
    // Recipe Matcher
    // ===========================================

    public ItemStack matchCustomBackpackRecipe(ItemStack[] matrix, Inventory inventory) {
        // Searches the Curios recipes of every registered backpack and upgrade; the first match in
        // set iteration order wins. When the grid holds a backpack, the transfer event runs first,
        // and then the UUID (with one lore line) and the color are copied onto the result again,
        // so they carry over even if a listener cancels the event. Returns null when nothing
        // matches.
        List<String> idsToSearch = new ArrayList<>();
        idsToSearch.addAll(registeredBackpackIds);
        idsToSearch.addAll(registeredUpgradeIds);

        for (String id : idsToSearch) {
            ItemData itemData = curiosApi.getItemData(id);
            if (itemData == null) continue;

            for (RecipeData recipe : itemData.getRecipes()) {
                if (matchesRecipe(recipe, matrix)) {
                    ItemStack result = curiosApi.createItemStack(id);
                    if (result == null) continue;

                    ItemStack sourceBackpack = null;
                    for (ItemStack item : matrix) {
                        if (isBackpack(item)) { sourceBackpack = item; break; }
                    }

                    if (sourceBackpack != null && sourceBackpack.hasItemMeta() && result.getItemMeta() != null) {
                        CuriosRecipeTransferEvent transferEvent = new CuriosRecipeTransferEvent(inventory, result, sourceBackpack);
                        Bukkit.getPluginManager().callEvent(transferEvent);
                        if (!transferEvent.isCancelled()) result = transferEvent.getResult();

                        ItemMeta sourceMeta = sourceBackpack.getItemMeta();
                        ItemMeta resultMeta = result.getItemMeta();
                        PersistentDataContainer sourceContainer = sourceMeta.getPersistentDataContainer();
                        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

                        if (sourceContainer.has(backpackUuidKey, PersistentDataType.STRING)) {
                            String uuid = sourceContainer.get(backpackUuidKey, PersistentDataType.STRING);
                            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, uuid);
                            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
                            boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
                            if (!hasUuidLine) lore.add("§8UUID: " + uuid);
                            resultMeta.setLore(lore);
                        }

                        if (sourceContainer.has(colorKey, PersistentDataType.STRING)) {
                            String color = sourceContainer.get(colorKey, PersistentDataType.STRING);
                            resultContainer.set(colorKey, PersistentDataType.STRING, color);
                        }
                        result.setItemMeta(resultMeta);
                        // The preview model uses the source's color; processBackpackResult later
                        // takes the color from the record instead.
                        updateBackpackItem(result, id, sourceContainer.get(colorKey, PersistentDataType.STRING));
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Smithing and any other recipe type never match here; only shaped and shapeless recipes are
     * checked against the grid.
     */
    private boolean matchesRecipe(RecipeData recipe, ItemStack[] matrix) {
        if (recipe.getType() == RecipeData.RecipeType.SHAPED) {
            return checkShapedMatch(recipe, matrix);
        } else if (recipe.getType() == RecipeData.RecipeType.SHAPELESS) {
            return checkShapelessMatch(recipe, matrix);
        }
        return false;
    }

    /**
     * Counts must match exactly, then each provided item consumes the first remaining requirement
     * it satisfies. Example: requirements [leather_backpack, IRON_INGOT] match a grid holding one
     * iron ingot and a leather backpack; a grid holding two ingots does not.
     */
    private boolean checkShapelessMatch(RecipeData recipe, ItemStack[] matrix) {
        List<String> requirements = new ArrayList<>(recipe.getIngredients().values());
        List<ItemStack> provided = new ArrayList<>();
        for (ItemStack is : matrix) {
            if (is != null && is.getType() != Material.AIR) {
                provided.add(is);
            }
        }

        if (provided.size() != requirements.size()) return false;

        List<String> remainingReqs = new ArrayList<>(requirements);
        for (ItemStack item : provided) {
            boolean matched = false;
            for (int i = 0; i < remainingReqs.size(); i++) {
                if (matchesRequirement(remainingReqs.get(i), item)) {
                    remainingReqs.remove(i);
                    matched = true;
                    break;
                }
            }
            if (!matched) return false;
        }
        return remainingReqs.isEmpty();
    }

    /**
     * Tries all 25 offsets from -2 to 2 on both axes, so a shape written in any corner of the 3x3
     * config grid matches wherever it is placed in the crafting grid.
     */
    private boolean checkShapedMatch(RecipeData recipe, ItemStack[] matrix) {
        String[] shape = recipe.getShape();

        if (shape == null || shape.length != 3) return false;

        Map<Character, String> ingredients = recipe.getIngredients();
        char[][] shapeGrid = new char[3][3];

        // Normalize shape to 3 chars per row
        for (int r = 0; r < 3; r++) {
            String row = (shape[r] != null) ? shape[r] : "   ";
            while (row.length() < 3) row = row + " ";
            shapeGrid[r] = row.toCharArray();
        }

        // Shift window: try every row/column offset from -2 to 2
        for (int rowOffset = -2; rowOffset <= 2; rowOffset++) {
            for (int colOffset = -2; colOffset <= 2; colOffset++) {
                if (matchesAtOffset(matrix, shapeGrid, ingredients, rowOffset, colOffset)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests one placement of the recipe shape over the crafting grid. The matrix is read as a
     * row-major grid at index r*width+c: 3x3 at a workbench, 2x2 in the player's own inventory,
     * whose missing cells count as air. A shape cell maps to matrix cell (shapeR + rowOffset,
     * shapeC + colOffset). Matrix cells that no shape cell covers must be air, and so must cells
     * whose shape char has no ingredient.
     */
    private boolean matchesAtOffset(ItemStack[] matrix, char[][] shapeGrid, Map<Character, String> ingredients, int rowOffset, int colOffset) {
        int width = matrix.length == 4 ? 2 : 3;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Position in the shifted shape that lands on this matrix cell
                int shapeR = r - rowOffset;
                int shapeC = c - colOffset;

                // The actual item in the crafting matrix
                ItemStack item = r < width && c < width ? matrix[r * width + c] : null;
                // Example in a 2x2 grid: cell (1,1) reads matrix[3], and every cell in row or
                // column 2 is treated as air.
                boolean itemIsAir = (item == null || item.getType() == Material.AIR);

                // Determine what the recipe expects at this position
                char requiredChar = ' ';
                if (shapeR >= 0 && shapeR < 3 && shapeC >= 0 && shapeC < 3) {
                    requiredChar = shapeGrid[shapeR][shapeC];
                }

                // A blank, or any character without an ingredient, demands air; an ingredient cell
                // demands a matching item, and matchesRequirement rejects air.
                if (ingredients.containsKey(requiredChar)) {
                    String reqString = ingredients.get(requiredChar);
                    if (!matchesRequirement(reqString, item)) return false;
                } else {
                    if (!itemIsAir) return false;
                }
            }
        }

        // Every ingredient cell of the shifted shape must land inside the matrix
        for (int sr = 0; sr < 3; sr++) {
            // Without this check, an ingredient cell shifted outside the 3x3 area would never be
            // visited by the first loop and would pass. Example: with a shape whose only X sits
            // top-left and rowOffset -1, an empty grid would otherwise match.
            for (int sc = 0; sc < 3; sc++) {
                char c = shapeGrid[sr][sc];
                if (c != ' ' && ingredients.containsKey(c)) {
                    int matrixR = sr + rowOffset;
                    int matrixC = sc + colOffset;
                    if (matrixR < 0 || matrixR >= 3 || matrixC < 0 || matrixC >= 3) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Backpack and upgrade ids match by exact Curios id, and other Curios item ids match by that
     * item's id. Anything else is read as a vanilla material name, regardless of case, and
     * compares only the material type. An unknown name matches nothing.
     */
    private boolean matchesRequirement(String reqString, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;

        // Strip legacy namespace prefix if present
        String cleanReq = reqString;
        if (cleanReq.startsWith("p_backpack:")) cleanReq = cleanReq.substring("p_backpack:".length());

        if (registeredBackpackIds.contains(cleanReq) || registeredUpgradeIds.contains(cleanReq)) {
            return isCustomItem(item, cleanReq);
        } else {
            ItemData customData = curiosApi.getItemData(cleanReq);
            if (customData != null) return isCustomItem(item, customData.getItemId());

            try {
                Material reqMat = Material.valueOf(cleanReq.toUpperCase());
                if (item.getType() == reqMat) return true;
            } catch (Exception ignored) {}
            return false;
        }
    }

    private boolean isCustomItem(ItemStack item, String targetId) {
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
        return id != null && id.equals(targetId);
    }

    // ===========================================
    // Crafting Event Listeners
    // ===========================================

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // Runs only for grids that contain a backpack, and overrides the result only on a custom
        // match, leaving any other result in place.
        ItemStack[] matrix = event.getInventory().getMatrix();
        boolean hasBackpackInMatrix = false;
        for (ItemStack item : matrix) {
            if (isBackpack(item)) {
                hasBackpackInMatrix = true;
                break;
            }
        }
        if (!hasBackpackInMatrix) return;

        ItemStack customResult = matchCustomBackpackRecipe(matrix, event.getInventory());
        if (customResult != null) {
            event.getInventory().setResult(customResult);
        }
    }

    /**
     * The result here was set by onPrepareCraft, so this handler crafts by hand: the result gets
     * its UUID and record and is delivered, one item is taken from every occupied grid cell, and
     * the click is cancelled. A shift-click puts the result in the inventory and drops any
     * overflow. A non-empty cursor takes it only when the stacks are similar and the total fits
     * the stack size.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory() == null) return;
        // Check if it's a CraftingInventory result slot click
        if (!(event.getInventory() instanceof CraftingInventory)) return;
        if (event.getSlotType() != InventoryType.SlotType.RESULT) return;

        ItemStack[] matrix = ((CraftingInventory) event.getInventory()).getMatrix();
        boolean hasBackpackInMatrix = false;
        for (ItemStack item : matrix) {
            if (isBackpack(item)) {
                hasBackpackInMatrix = true;
                break;
            }
        }
        if (!hasBackpackInMatrix) return;

        // Try to match custom recipe
        ItemStack customResult = matchCustomBackpackRecipe(matrix, event.getInventory());
        if (customResult != null) {
            // processBackpackResult runs before delivery, so the delivered stack already carries
            // its UUID and the record already exists.
            Player player = (Player) event.getWhoClicked();

            // Manually process the crafting
            processBackpackResult(customResult);

            ItemStack cursor = player.getItemOnCursor();

            if (event.isShiftClick()) {
                // Shift-click: add directly to inventory
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(customResult);
                if (!leftover.isEmpty()) {
                    for (ItemStack item : leftover.values()) {
                        player.getWorld().dropItem(player.getLocation(), item);
                    }
                }
            } else if (cursor != null && cursor.getType() != Material.AIR) {
                // Cursor has items - try to stack if similar
                if (cursor.isSimilar(customResult)) {
                    int newAmount = cursor.getAmount() + customResult.getAmount();
                    if (newAmount <= cursor.getMaxStackSize()) {
                        cursor.setAmount(newAmount);
                        player.setItemOnCursor(cursor);
                    } else {
                        // Cursor stack full, leave the click untouched
                        return;
                    }
                } else {
                    // Cursor has different items, leave the click untouched
                    return;
                }
            } else {
                // Cursor is empty - put crafted item on cursor
                player.setItemOnCursor(customResult);
            }

            // Consume crafting matrix items
            CraftingInventory craftInv = (CraftingInventory) event.getInventory();
            ItemStack[] newMatrix = craftInv.getMatrix();
            // Every occupied cell loses one item, whatever the recipe asks for; a cell that
            // reaches zero is cleared.
            for (int i = 0; i < newMatrix.length; i++) {
                ItemStack item = newMatrix[i];
                if (item != null && item.getAmount() > 0) {
                    item.setAmount(item.getAmount() - 1);
                    // Clear slots that are now empty
                    if (item.getAmount() == 0) {
                        newMatrix[i] = null;
                    }
                }
            }
            craftInv.setMatrix(newMatrix);

            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
            player.updateInventory();

            // Prevent the original crafting
            event.setCancelled(true);
        }
    }
}
