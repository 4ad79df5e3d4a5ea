// Replacement written for the stand-in server, not the real CuriosPaper: analytics that send nothing.
package org.bg52.curiospaper.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stands in for the usage-statistics service. The stand-in server has no network peer for it, so
 * constructing one records and sends nothing.
 */
public class Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
    }
}
