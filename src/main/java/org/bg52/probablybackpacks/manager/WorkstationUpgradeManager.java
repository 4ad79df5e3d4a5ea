/*
 * Gives each backpack its own real workstation blocks in a void world named
 * "backpack_workstations", so its menus can be opened from anywhere. Each backpack UUID gets a
 * grid index that is stored either in a storage-API table or in workstations.yml. getBlockLocation
 * turns that index into coordinates, and getAndPrepareBlock places the matching block there before
 * one of the open methods shows its menu. A task that repeats every 100 ticks keeps force-loading
 * only on the chunks that still have smelting work or an open furnace-like menu, and releases all
 * others. The world is created before the index data is loaded.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The tick task, the open methods and the location reverse lookup share backpackIndexes and
 * nextIndex; only getOrAssignIndex is synchronized.
 */
public class WorkstationUpgradeManager {

    private final ProbablyBackpacks plugin;
    private World workstationWorld;
    private File dataFile;
    /**
     * Set only by loadDataLegacy, which always runs when storageAPI is null, so saveData never
     * sees it unset on the YAML path.
     */
    private YamlConfiguration config;

    // Map from backpackData UUID -> grid index
    private final Map<UUID, Integer> backpackIndexes = new HashMap<>();
    /**
     * One past the highest index ever loaded or assigned, so new backpacks never reuse an existing
     * index.
     */
    private int nextIndex = 0;

    public enum WorkstationType {
        ANVIL(Material.ANVIL, "Anvil"),
        FURNACE(Material.FURNACE, "Furnace"),
        /**
         * valueOf throws IllegalArgumentException when the running server has no such Material,
         * and that makes the whole enum fail to initialize.
         */
        BLAST_FURNACE(Material.valueOf("BLAST_FURNACE"), "Blast Furnace"),
        SMOKER(Material.valueOf("SMOKER"), "Smoker"),
        SMITHING(Material.valueOf("SMITHING_TABLE"), "Smithing Table"),
        CRAFTING(Material.CRAFTING_TABLE, "Crafting Table");

        private final Material material;
        private final String displayName;

        WorkstationType(Material material, String displayName) {
            this.material = material;
            this.displayName = displayName;
        }

        public Material getMaterial() { return material; }
        public String getDisplayName() { return displayName; }
    }

    private CuriosStorageAPI storageAPI;

    /**
     * The storage API must be read before loadData, because a null value switches both loading and
     * saving to the YAML file. loadData can throw IllegalStateException, which aborts
     * construction.
     */
    public WorkstationUpgradeManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        this.storageAPI = plugin.getBackpackManager().getStorageAPI();
        initWorld();
        loadData();
    }

    private void initWorld() {
        WorldCreator wc = new WorldCreator("backpack_workstations");
        // createChunkData returns empty chunk data, so every chunk is void and only the placed
        // workstation blocks exist.
        wc.generator(new ChunkGenerator() {
            @Override
            public ChunkGenerator.ChunkData generateChunkData(World world, Random random, int x, int z, ChunkGenerator.BiomeGrid biome) {
                return createChunkData(world);
            }
        });
        workstationWorld = Bukkit.createWorld(wc);
        if (workstationWorld != null) {
            // Stops the spawn area from staying loaded, so chunks load only through force-loading
            // or block access.
            workstationWorld.setKeepSpawnInMemory(false);
            workstationWorld.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            workstationWorld.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        }

        // Repeating task to manage chunk active state
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickWorkstations, 100L, 100L); // every 5 seconds (100 ticks)
    }

    /**
     * Looks only at each online player's active backpack. A backpack's furnace chunk stays
     * force-loaded if any of its three smelter blocks is burning or still holds an input item, or
     * if the player's open view title names a furnace type.
     */
    private void tickWorkstations() {
        Set<Chunk> activeChunks = new HashSet<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            BackpackData data = plugin.getBackpackManager().getActiveBackpack(p);
            if (data == null) continue;

            UUID uuid = data.getUuid();
            boolean needsLoading = false;

            // Check if any furnace-type workstation of this backpack is still smelting
            for (WorkstationType type : new WorkstationType[]{WorkstationType.FURNACE, WorkstationType.BLAST_FURNACE, WorkstationType.SMOKER}) {
                // getBlockLocation also assigns and persists a new index if this backpack has none
                // yet.
                Location loc = getBlockLocation(uuid, type);
                // Shifting right by 4 converts block coordinates to chunk coordinates. A chunk
                // that is not loaded is skipped, so it is never loaded just to be inspected.
                if (loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                    Block b = loc.getBlock();
                    if (b.getState() instanceof Furnace) {
                        Furnace f = (Furnace) b.getState();
                        // Counts as active while fuel is still burning or an input item remains;
                        // the output slot alone does not count.
                        if (f.getBurnTime() > 0 || (f.getInventory().getSmelting() != null && f.getInventory().getSmelting().getType() != Material.AIR)) {
                            needsLoading = true;
                        }
                    }
                }
            }

            // Keep the chunk loaded while smelting or while a furnace-like inventory is open
            if (needsLoading || p.getOpenInventory().getTitle().contains("Furnace") || p.getOpenInventory().getTitle().contains("Smoker") || p.getOpenInventory().getTitle().contains("Blast")) {
                // Every slot in a layer has x 0 to 14 and z 0 to 15. For example, index 47 gives z
                // 15 and strip x 10, and its furnace at x 11 still lies in chunk (0, 0). So any
                // workstation type yields the same chunk.
                Location baseLoc = getBlockLocation(uuid, WorkstationType.FURNACE); // just to get the chunk pos
                activeChunks.add(baseLoc.getChunk());
            }
        }

        // Deactivate chunks that don't need loading
        for (Chunk chunk : workstationWorld.getLoadedChunks()) {
            // This also releases chunks that getAndPrepareBlock force-loaded when a menu was
            // opened, once their owner no longer needs them.
            if (chunk.isForceLoaded() && !activeChunks.contains(chunk)) {
                chunk.setForceLoaded(false);
            }
        }

        // Activate required chunks
        for (Chunk chunk : activeChunks) {
            if (!chunk.isForceLoaded()) {
                chunk.setForceLoaded(true);
            }
        }
    }

    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "workstations.yml");
        if (storageAPI == null) {
            loadDataLegacy();
            return;
        }

        // Column types are given per backend, and uuid is the primary key, so each backpack has at
        // most one row.
        Map<String, String> sqliteCols = new HashMap<>();
        sqliteCols.put("uuid", "VARCHAR(36)");
        sqliteCols.put("idx", "INTEGER");
        Map<String, String> mysqlCols = new HashMap<>();
        mysqlCols.put("uuid", "VARCHAR(36)");
        mysqlCols.put("idx", "INT");
        List<String> pks = Arrays.asList("uuid");
        try {
            // join blocks until the table exists. A failure is only logged, and loading continues.
            storageAPI.registerTable("probably_workstations", sqliteCols, mysqlCols, pks).join();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to register custom table probably_workstations", e);
        }

        if (dataFile.exists()) {
            plugin.getLogger().info("Found legacy workstations.yml. Migrating to database...");
            // Fills backpackIndexes and nextIndex from the YAML file before every mapping is
            // copied into the table.
            loadDataLegacy(); // loads from yml into memory map
            // save each to DB
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
                futures.add(saveWorkstationToDb(entry.getKey(), entry.getValue()));
            }
            if (!futures.isEmpty()) {
                try {
                    // join throws if any upsert failed, and that failure then reaches the catch
                    // below.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    plugin.getLogger().info("Successfully migrated " + futures.size() + " workstation mapping(s) to database.");
                } catch (Exception e) {
                    // The start stops here and the file keeps its name, so the next start migrates again
                    throw new IllegalStateException("Failed to complete workstation migration", e);
                }
            }
            // The rename happens only after every row was written. If the rename fails, the next
            // start migrates again, and because upserts are keyed on uuid the same rows are simply
            // overwritten.
            File migrated = new File(dataFile.getParentFile(), dataFile.getName() + ".migrated");
            if (dataFile.renameTo(migrated)) {
                plugin.getLogger().info("Successfully renamed legacy file to " + migrated.getName());
            } else {
                plugin.getLogger().warning("Could not rename legacy file " + dataFile.getName());
            }
        } else {
            // Load from DB
            try {
                // An empty filter map selects every row in the table.
                List<Map<String, Object>> rows = storageAPI.selectRows("probably_workstations", Collections.emptyMap()).join();
                if (rows != null) {
                    for (Map<String, Object> row : rows) {
                        // A row with a missing or malformed uuid or idx throws here, and the catch
                        // below turns that into a failed start.
                        UUID uuid = UUID.fromString((String) row.get("uuid"));
                        int index = ((Number) row.get("idx")).intValue();
                        backpackIndexes.put(uuid, index);
                        if (index >= nextIndex) {
                            nextIndex = index + 1;
                        }
                    }
                }
            } catch (Exception e) {
                // Without the stored indexes new backpacks would share blocks, so the start stops
                throw new IllegalStateException("Failed to load workstations from database", e);
            }
        }
    }

    /**
     * Reads entries of the form backpacks.<uuid>: <index>. Keys that are not valid UUIDs are
     * skipped without any message.
     */
    private void loadDataLegacy() {
        config = YamlConfiguration.loadConfiguration(dataFile);
        if (config.contains("backpacks")) {
            for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    int index = config.getInt("backpacks." + key);
                    backpackIndexes.put(uuid, index);
                    if (index >= nextIndex) nextIndex = index + 1;
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * When there is no storage API this returns an already completed future, so callers can still
     * combine or wait on it.
     */
    private CompletableFuture<Void> saveWorkstationToDb(UUID uuid, int index) {
        if (storageAPI == null) return CompletableFuture.completedFuture(null);
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("uuid", uuid.toString());
        rowData.put("idx", index);
        List<String> pks = Arrays.asList("uuid");
        return storageAPI.upsertRow("probably_workstations", rowData, pks);
    }

    /**
     * Rewrites every mapping and the whole file on each call, not just the new entry.
     */
    private void saveData() {
        for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
            config.set("backpacks." + entry.getKey().toString(), entry.getValue());
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save workstations.yml");
        }
    }

    /**
     * Synchronized so two callers cannot take the same nextIndex. The index goes into the map
     * before the database write finishes, so a failed write is only logged, and the mapping is
     * then held only in memory.
     */
    private synchronized int getOrAssignIndex(UUID backpackUuid) {
        if (backpackIndexes.containsKey(backpackUuid)) {
            return backpackIndexes.get(backpackUuid);
        }
        // Post-increment: if nextIndex is 5, this backpack gets 5 and nextIndex becomes 6.
        int index = nextIndex++;
        backpackIndexes.put(backpackUuid, index);
        if (storageAPI != null) {
            saveWorkstationToDb(backpackUuid, index).exceptionally(ex -> {
                plugin.getLogger().log(Level.WARNING, "Failed to save workstation index for " + backpackUuid + " to database", ex);
                return null;
            });
        } else {
            saveData();
        }
        return index;
    }

    /**
     * Worked example: index 50 gives y_offset 1 and remainder 2. That gives z 0 and x_offset 10,
     * so the smoker for this backpack sits at (13, 2, 0).
     */
    private Location getBlockLocation(UUID backpackUuid, WorkstationType type) {
        int index = getOrAssignIndex(backpackUuid);
        // Each Y layer holds 48 backpacks: 3 columns (5 blocks wide each) by 16 rows along Z.
        // Within a backpack's 5-block strip, each workstation type gets its own X offset.

        int y_offset = index / 48;      // 48 slots per Y layer (3 columns * 16 rows)
        int remainder = index % 48;
        
        int z_offset = remainder / 3;   // row within layer
        // The three strips start at x 0, 5 and 10, which leaves room for the offsets 0 to 4 below.
        int x_offset = (remainder % 3) * 5; // column within row, scaled by 5 for spacing

        int x = x_offset;
        int y = 1 + y_offset; // above void
        int z = z_offset;

        switch (type) {
            case FURNACE: x += 1; break;
            case BLAST_FURNACE: x += 2; break;
            case SMOKER: x += 3; break;
            case SMITHING: x += 4; break;
            case ANVIL: x += 0; break;
            default: break;
        }

        return new Location(workstationWorld, x, y, z);
    }

    /**
     * Force-loads the chunk so the block can be read and changed right away. The tick task may
     * release it within 100 ticks if nothing there needs it.
     */
    private Block getAndPrepareBlock(UUID backpackUuid, WorkstationType type) {
        Location loc = getBlockLocation(backpackUuid, type);
        
        // Force load chunk so it's always accessible in memory
        Chunk chunk = loc.getChunk();
        if (!chunk.isForceLoaded()) {
            chunk.setForceLoaded(true);
        }
        
        Block block = loc.getBlock();
        if (block.getType() != type.getMaterial()) {
            // The second argument, false, turns off physics updates for the block change.
            block.setType(type.getMaterial(), false); // skip physics update
        }
        return block;
    }

    /**
     * Resolved by name at runtime, so this class still loads on servers whose Player type lacks
     * these methods. A field stays null when its method is not found.
     */
    private static Method openAnvilMethod;
    private static Method openSmithingMethod;
    private static boolean reflectionChecked = false;

    /**
     * The lookup runs once; after that, the cached fields are used even if they are null.
     */
    private static void checkReflection() {
        if (reflectionChecked) return;
        reflectionChecked = true;
        
        try {
            openAnvilMethod = Player.class.getMethod("openAnvil", Location.class, boolean.class);
        } catch (NoSuchMethodException ignored) {}
        
        try {
            openSmithingMethod = Player.class.getMethod("openSmithingTable", Location.class, boolean.class);
        } catch (NoSuchMethodException ignored) {}
    }

    public void openAnvil(Player player, UUID backpackUuid) {
        checkReflection();
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.ANVIL);
        
        if (openAnvilMethod != null) {
            try {
                openAnvilMethod.invoke(player, block.getLocation(), true);
                return;
            } catch (Exception ignored) {}
        }
        
        player.sendMessage("§cAnvil upgrade requires a compatible Paper server.");
    }

    public void openSmithingTable(Player player, UUID backpackUuid) {
        checkReflection();
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.SMITHING);
        
        if (openSmithingMethod != null) {
            try {
                openSmithingMethod.invoke(player, block.getLocation(), true);
                return;
            } catch (Exception ignored) {}
        }
        
        player.sendMessage("§cSmithing upgrade requires a compatible Paper server.");
    }

    public void openWorkbench(Player player, UUID backpackUuid) {
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.CRAFTING);
        // With force set to true, Bukkit opens the crafting menu without checking for a workbench
        // at the location.
        player.openWorkbench(block.getLocation(), true);
    }

    /**
     * Only the furnace-type constants produce a Container here; any other type reaches the failure
     * message.
     */
    public void openSmelter(Player player, UUID backpackUuid, WorkstationType type) {
        // e.g. FURNACE, BLAST_FURNACE, SMOKER
        Block block = getAndPrepareBlock(backpackUuid, type);
        
        // Open the block's container inventory directly
        if (block.getState() instanceof Container) {
            Container container = (Container) block.getState();
            // The inventory belongs to the placed block, so items keep cooking in that block after
            // the menu is closed, as long as its chunk stays loaded.
            player.openInventory(container.getInventory());
        } else {
            player.sendMessage("§cFailed to open workstation.");
        }
    }
    
    /**
     * Decodes the stored upgrade items on every call and compares each item's id string stored
     * under the API's item id key. It returns false for null data or when no upgrades are stored.
     */
    public static boolean hasUpgrade(BackpackData data, String upgradeId, CuriosPaperAPI api) {
        if (data == null) return false;
        ItemStack[] upgrades = BackpackData.fromBase64(data.getUpgradesBase64());
        for (ItemStack item : upgrades) {
            if (item != null && item.hasItemMeta()) {
                String id = item.getItemMeta().getPersistentDataContainer()
                    .get(api.getItemIdKey(), PersistentDataType.STRING);
                if (upgradeId.equals(id)) return true;
                
                // Fallback for alternative smoker upgrade ids
                if ("smoker_upgrade".equals(upgradeId) && ("smoking_upgrade".equals(id) || "smoking_upgrad".equals(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reverses getBlockLocation. For example, (13, 2, 0) gives x_offset 10, y_offset 1 and
     * remainder 2, so the index is 48 + 2 = 50. Positions in other worlds, or positions whose
     * computed index belongs to no backpack, return null.
     */
    public UUID getBackpackUuidFromLocation(Location loc) {
        if (loc == null || loc.getWorld() == null || !"backpack_workstations".equals(loc.getWorld().getName())) {
            return null;
        }
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // Reverse getBlockLocation: x = (remainder % 3) * 5 + type offset (0 to 4),
        // so rounding down to a multiple of 5 drops the type offset.
        int x_offset = (x / 5) * 5;
        
        int y_offset = y - 1;
        int z_offset = z; // exactly remainder / 3
        
        int remainder = (z_offset * 3) + (x_offset / 5);
        int index = y_offset * 48 + remainder;
        
        for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
            // The Integer value is unboxed, so this compares numbers, not object identity. The
            // scan is linear over all known backpacks.
            if (entry.getValue() == index) {
                return entry.getKey();
            }
        }
        return null;
    }
}
