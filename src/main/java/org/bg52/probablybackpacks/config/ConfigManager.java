package org.bg52.probablybackpacks.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds config.yml, backpacks.yml and upgrades.yml. Each is copied from the jar into the data
 * folder when absent, then loaded once. The getters read the loaded config.yml on each call.
 */
public class ConfigManager {

    public enum SneakType { SINGLE, DOUBLE, HOLD }

    /**
     * One entry of the mob drop table. Its weight is its share of the base drop chance.
     */
    public static class MobDropTier {
        private final String backpackId;
        private final int weight;
        private final boolean enabled;
        private final String requiresMaterial;

        MobDropTier(String backpackId, int weight, boolean enabled, String requiresMaterial) {
            this.backpackId = backpackId;
            this.weight = weight;
            this.enabled = enabled;
            this.requiresMaterial = requiresMaterial;
        }

        public String getBackpackId() { return backpackId; }
        public int getWeight() { return weight; }
        public boolean isEnabled() { return enabled; }
        /** A material the server must know for this tier to drop, or null for none. */
        public String getRequiresMaterial() { return requiresMaterial; }
    }

    private final FileConfiguration config;
    private final FileConfiguration backpacksConfig;
    private final FileConfiguration upgradesConfig;

    public ConfigManager(ProbablyBackpacks plugin) {
        this.config = load(plugin, "config.yml");
        this.backpacksConfig = load(plugin, "backpacks.yml");
        this.upgradesConfig = load(plugin, "upgrades.yml");
    }

    private static FileConfiguration load(ProbablyBackpacks plugin, String name) {
        File file = new File(plugin.getDataFolder(), name);
        // saveResource warns when the file exists, so an edited copy is left alone quietly.
        if (!file.exists()) plugin.saveResource(name, false);
        return YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getBackpacksConfig() { return backpacksConfig; }
    public FileConfiguration getUpgradesConfig() { return upgradesConfig; }

    public boolean isHotkeyEnabled() { return config.getBoolean("hotkey.enabled"); }

    /** The hotbar slot as players count it, 1-9. */
    public int getHotkeySlot() { return config.getInt("hotkey.slot"); }

    /** Unknown text falls back to DOUBLE, the shipped setting. */
    public SneakType getHotkeySneakType() {
        try {
            return SneakType.valueOf(config.getString("hotkey.sneak_type", "DOUBLE").toUpperCase());
        } catch (IllegalArgumentException e) {
            return SneakType.DOUBLE;
        }
    }

    /** Seconds the sneak is held for HOLD. */
    public int getSneakHoldDuration() { return config.getInt("hotkey.hold_seconds"); }

    public long getMagnetTickInterval() { return config.getLong("magnet_tick_interval"); }
    public long getFeedingTickInterval() { return config.getLong("feeding_tick_interval"); }

    /** The per-slot limit of stack_upgrade_{tier}; 0 when the tier is not configured. */
    public int getStackUpgradeMax(int tier) { return config.getInt("stack_limits.stack_upgrade_" + tier); }

    public boolean isEnableDyedBackpacks() { return config.getBoolean("dyed_backpacks.enabled"); }
    public boolean isDyedBackpacksOnMobDrops() { return config.getBoolean("dyed_backpacks.on_mob_drops"); }

    public boolean isMobDropsEnabled() { return config.getBoolean("mob_drops.enabled"); }
    public double getMobDropChance() { return config.getDouble("mob_drops.chance"); }
    public List<String> getMobDropEntityTypes() { return config.getStringList("mob_drops.entity_types"); }
    public boolean isShowModelOnMob() { return config.getBoolean("mob_drops.show_model_on_mob"); }

    /** Keyed by tier name, in config order. */
    public Map<String, MobDropTier> getMobDropTiers() {
        Map<String, MobDropTier> tiers = new LinkedHashMap<>();
        for (String name : config.getConfigurationSection("mob_drops.tiers").getKeys(false)) {
            String path = "mob_drops.tiers." + name + ".";
            tiers.put(name, new MobDropTier(config.getString(path + "backpack_id"), config.getInt(path + "weight"),
                    config.getBoolean(path + "enabled"), config.getString(path + "requires_material")));
        }
        return tiers;
    }
}
