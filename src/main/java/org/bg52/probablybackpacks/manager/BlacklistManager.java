package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Materials that backpacks refuse. The list lives in blacklist.yml in the data folder and is
 * written back on every change made from the blacklist screen.
 */
public class BlacklistManager {

    private final ProbablyBackpacks plugin;
    private final File file;
    private final YamlConfiguration config;
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);

    public BlacklistManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "blacklist.yml");
        // A missing file loads as empty, so a fresh install starts with no blacklist.
        this.config = YamlConfiguration.loadConfiguration(file);
        for (String name : config.getStringList("blacklist")) {
            blacklist.add(Material.valueOf(name));
        }
    }

    public boolean isBlacklisted(ItemStack item) {
        return item != null && blacklist.contains(item.getType());
    }

    public Set<Material> getBlacklist() {
        return blacklist;
    }

    public void add(Material material) {
        blacklist.add(material);
        save();
    }

    public void remove(Material material) {
        blacklist.remove(material);
        save();
    }

    private void save() {
        config.set("blacklist", blacklist.stream().map(Material::name).collect(Collectors.toList()));
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save blacklist.yml: " + e.getMessage());
        }
    }
}
