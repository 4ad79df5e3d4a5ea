// Replacement written for the stand-in server, not the real CuriosPaper: the plug-in entry point.
package org.bg52.curiospaper;

import java.io.File;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds the API and its storage. The setting file is read directly rather than through getConfig,
 * because this jar shares the classpath with the plug-ins it serves and so ships no config.yml.
 */
public class CuriosPaper extends JavaPlugin {

    private static CuriosPaper instance;
    private CuriosPaperAPI api;
    private CuriosStorageAPI storage;

    public static CuriosPaper getInstance() { return instance; }
    public CuriosPaperAPI getCuriosPaperAPI() { return api; }

    @Override
    public void onEnable() {
        instance = this;
        getDataFolder().mkdirs();
        // "storage.enabled: false" leaves the storage API null, so callers keep their own YAML files.
        boolean storageEnabled = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"))
                .getBoolean("storage.enabled", true);
        storage = storageEnabled ? new CuriosStorageAPI(new File(getDataFolder(), "storage.db")) : null;
        api = new CuriosPaperAPI(this, storage);
        getServer().getPluginManager().registerEvents(api, this);
    }

    @Override
    public void onDisable() {
        if (storage != null) storage.close();
    }
}
