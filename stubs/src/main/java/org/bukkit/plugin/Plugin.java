package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** Stand-in for the Plugin interface: the members called through Plugin references. */
public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
