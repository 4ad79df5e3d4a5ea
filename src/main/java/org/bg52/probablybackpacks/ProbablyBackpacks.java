/*
 * Starts a Paper plugin that adds backpacks on top of the CuriosPaper accessory API. onEnable
 * builds the config and food data, then fetches the CuriosPaper API; if that is null the plugin
 * disables itself and returns before anything else is created. Otherwise one BackpackManager and
 * BlacklistManager are shared by the GUI managers, the bp command, the event listeners and three
 * repeating tasks. onDisable stops the tasks, shuts down the manager and cleans up the hotkey
 * listener. Startup ends by copying Geyser mapping and pack files to the data folder and, if
 * present, into Geyser's own folder.
 */
package org.bg52.probablybackpacks;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.bukkit.Metrics;
import org.bg52.probablybackpacks.command.BackpackCommand;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.listener.BackpackEventListener;
import org.bg52.probablybackpacks.listener.BackpackHotkeyListener;
import org.bg52.probablybackpacks.listener.BackpackPickupListener;
import org.bg52.probablybackpacks.listener.BackpackUpdateListener;
import org.bg52.probablybackpacks.listener.CompactingUpgradeListener;
import org.bg52.probablybackpacks.listener.JukeboxUpgradeListener;
import org.bg52.probablybackpacks.listener.RefillListener;
import org.bg52.probablybackpacks.listener.ToolSwapperListener;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.manager.BlacklistGuiManager;
import org.bg52.probablybackpacks.manager.BlacklistManager;
import org.bg52.probablybackpacks.manager.BottomInventoryGuiManager;
import org.bg52.probablybackpacks.task.FeedingTask;
import org.bg52.probablybackpacks.task.MagnetTask;
import org.bg52.probablybackpacks.task.PickupTask;
import org.bg52.probablybackpacks.util.FoodUtil;
import org.bukkit.plugin.java.JavaPlugin;

public class ProbablyBackpacks extends JavaPlugin {

    private ConfigManager configManager;
    private CuriosPaperAPI curiosPaperAPI;
    private BackpackManager backpackManager;
    /**
     * The three tasks and the hotkey listener are kept in fields only so onDisable can stop or
     * clean them up.
     */
    private MagnetTask magnetTask;
    private FeedingTask feedingTask;
    private PickupTask pickupTask;
    private BackpackHotkeyListener hotkeyListener;
    private BottomInventoryGuiManager bottomInventoryGuiManager;

    /**
     * Apart from configManager, these return null if onEnable returned early because the
     * CuriosPaper API was missing.
     */
    public ConfigManager getConfigManager() { return configManager; }
    public BackpackManager getBackpackManager() { return backpackManager; }
    public BottomInventoryGuiManager getBottomInventoryGuiManager() { return bottomInventoryGuiManager; }

    @Override
    public void onEnable() {
        getLogger().info("ProbablyBackpacks enabling...");

        this.configManager = new ConfigManager(this);
        FoodUtil.loadFoodInfo(this);

        CuriosPaper curiosPaper = CuriosPaper.getInstance();
        this.curiosPaperAPI = curiosPaper.getCuriosPaperAPI();

        if (this.curiosPaperAPI == null) {
            getLogger().severe("CuriosPaper API not available! Disabling.");
            // Returning here leaves every later field null, which is why onDisable null-checks
            // each one before use.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Register this plugin's resource pack assets from the Jar with CuriosPaper
        this.curiosPaperAPI.registerResourcePackAssetsFromJar(this);

        this.backpackManager = new BackpackManager(this, curiosPaperAPI);
        // BackpackData holds this key statically, so it is copied from the manager once, before
        // any listener or task is registered.
        BackpackData.setAmountKey(this.backpackManager.getAmountKey());

        BlacklistManager blacklistManager = new BlacklistManager(this);
        // The same blacklist instance is handed to the manager, the backpack GUI and the blacklist
        // GUI, so they all see one set of entries.
        this.backpackManager.setBlacklistManager(blacklistManager);

        BackpackGuiManager guiManager = new BackpackGuiManager(this, backpackManager, blacklistManager);
        BlacklistGuiManager blacklistGuiManager = new BlacklistGuiManager(this, blacklistManager);

        // "bp" must be declared in plugin.yml, since getCommand returns null for an unknown name
        // and this call would then throw during enable.
        getCommand("bp").setExecutor(new BackpackCommand(guiManager, blacklistGuiManager));
        getServer().getPluginManager().registerEvents(new BackpackUpdateListener(this, backpackManager), this);

        this.hotkeyListener = new BackpackHotkeyListener(this, configManager, guiManager);
        getServer().getPluginManager().registerEvents(hotkeyListener, this);
        getServer().getPluginManager().registerEvents(new BackpackPickupListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new RefillListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new CompactingUpgradeListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new BackpackEventListener(this, backpackManager), this);
        getServer().getPluginManager().registerEvents(new JukeboxUpgradeListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new ToolSwapperListener(this, backpackManager, curiosPaperAPI), this);

        this.magnetTask = new MagnetTask(this, backpackManager, curiosPaperAPI);
        // runTaskTimer takes a start delay and then a period, both in ticks. Magnet, pickup and
        // feeding start at 20, 25 and 30 ticks, and pickup reuses the magnet interval; with an
        // interval of 10, magnet runs at ticks 20, 30, 40 and pickup at 25, 35, 45, always five
        // ticks later.
        this.magnetTask.runTaskTimer(this, 20L, configManager.getMagnetTickInterval());
        this.pickupTask = new PickupTask(this, backpackManager);
        this.pickupTask.runTaskTimer(this, 25L, configManager.getMagnetTickInterval());
        this.feedingTask = new FeedingTask(this, backpackManager, curiosPaperAPI);
        this.feedingTask.runTaskTimer(this, 30L, configManager.getFeedingTickInterval());

        int pluginId = 29881;
        // Metrics is the copy bundled in CuriosPaper, registered under this plugin's id.
        new Metrics(this, pluginId);

        getLogger().info("ProbablyBackpacks system initialized.");

        // Created last, after the "initialized" message, so getBottomInventoryGuiManager returns
        // null until this line has run.
        this.bottomInventoryGuiManager = new BottomInventoryGuiManager(this, backpackManager, guiManager, curiosPaperAPI);

        // Extract Geyser mapping files and copy them into the Geyser folder if present
        checkAndSetupGeyserIntegration();

        getLogger().info("ProbablyBackpacks enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("ProbablyBackpacks disabled");
        // The isCancelled checks mean a task already cancelled elsewhere is left alone here.
        if (magnetTask != null && !magnetTask.isCancelled()) magnetTask.cancel();
        if (pickupTask != null && !pickupTask.isCancelled()) pickupTask.cancel();
        if (feedingTask != null && !feedingTask.isCancelled()) feedingTask.cancel();
        if (backpackManager != null) backpackManager.shutdown();
        if (hotkeyListener != null) hotkeyListener.cleanup();
    }

    /**
     * Any failure here is logged rather than thrown, so a problem with the Geyser files never
     * stops the plugin from enabling. A resource that is missing from the jar (getResource
     * returning null) is skipped without a log line.
     */
    private void checkAndSetupGeyserIntegration() {
        // 1. Create local 'geyser' directory in ProbablyBackpacks data folder if it doesn't exist
        File localGeyserFolder = new File(getDataFolder(), "geyser");
        if (!localGeyserFolder.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, the copies below
            // throw and are logged as warnings.
            localGeyserFolder.mkdirs();
        }

        File localMappings = new File(localGeyserFolder, "ProbablyBackpacks_mappings.json");
        File localPack = new File(localGeyserFolder, "ProbablyBackpack_Geyser.zip");

        // Copy mapping files from Jar to local geyser folder on every startup
        try (InputStream in = getResource("ProbablyBackpacks_mappings.json")) {
            if (in != null) {
                // REPLACE_EXISTING overwrites the file on every startup, so the extracted copy
                // always matches the jar that is currently running.
                Files.copy(in, localMappings.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            getLogger().warning("Failed to extract ProbablyBackpacks_mappings.json to local geyser folder: " + ex.getMessage());
        }

        try (InputStream in = getResource("ProbablyBackpack_Geyser.zip")) {
            if (in != null) {
                Files.copy(in, localPack.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            getLogger().warning("Failed to extract ProbablyBackpack_Geyser.zip to local geyser folder: " + ex.getMessage());
        }

        // 2. Detect the Geyser plugin folder under either of its folder names
        File pluginsFolder = getDataFolder().getParentFile();
        // Geyser-Spigot takes priority; the plain Geyser name is only tried when Geyser-Spigot
        // does not exist.
        File geyserFolder = new File(pluginsFolder, "Geyser-Spigot");
        if (!geyserFolder.exists()) {
            geyserFolder = new File(pluginsFolder, "Geyser");
        }

        // Both checks are needed because a plain file with the Geyser name would pass exists()
        // alone.
        if (geyserFolder.exists() && geyserFolder.isDirectory()) {
            getLogger().info("GeyserMC directory detected at '" + geyserFolder.getName() + "'! Copying Bedrock compatibility pack & mappings...");
            // One try block covers both copies, so if the mappings copy throws, the pack copy is
            // skipped too.
            try {
                // Copy JSON mappings to custom_mappings folder
                File mappingsDestFolder = new File(geyserFolder, "custom_mappings");
                if (!mappingsDestFolder.exists()) {
                    mappingsDestFolder.mkdirs();
                }
                File mappingsDest = new File(mappingsDestFolder, "ProbablyBackpacks_mappings.json");
                try (InputStream in = getResource("ProbablyBackpacks_mappings.json")) {
                    if (in != null) {
                        Files.copy(in, mappingsDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Success is only logged when the resource was found and copied.
                        getLogger().info("Successfully copied ProbablyBackpacks_mappings.json to Geyser custom_mappings.");
                    }
                }

                // Copy Geyser Resource Pack ZIP directly into packs folder
                File packsDestFolder = new File(geyserFolder, "packs");
                if (!packsDestFolder.exists()) {
                    packsDestFolder.mkdirs();
                }
                File packDest = new File(packsDestFolder, "ProbablyBackpack_Geyser.zip");
                try (InputStream in = getResource("ProbablyBackpack_Geyser.zip")) {
                    if (in != null) {
                        Files.copy(in, packDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        getLogger().info("Successfully copied ProbablyBackpack_Geyser.zip to Geyser packs.");
                    }
                }
            } catch (Exception ex) {
                // Unlike the local-folder copies, a failure here is logged as severe with a full
                // stack trace.
                getLogger().severe("Failed to copy compatibility files to Geyser MC directory: " + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            // Without a Geyser folder, only the local copies in the data folder are made.
            getLogger().info("GeyserMC folder not detected in plugins directory. Setup skipped.");
        }
    }
}
