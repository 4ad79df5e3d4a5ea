package org.bg52.probablybackpacks.task;

import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Pulls nearby dropped items onto players whose backpack has a magnet upgrade. The normal pickup
 * then stores them, through the pickup path where the backpack takes them.
 */
public class MagnetTask extends BukkitRunnable {

    private static final double RADIUS = 6;

    private final BackpackManager backpackManager;

    public MagnetTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (UUID id : backpackManager.getMagnetPlayers()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || backpackManager.getActiveBackpackWithMagnet(player) == null) continue;
            for (Entity entity : player.getNearbyEntities(RADIUS, RADIUS, RADIUS)) {
                // Items still on their pickup delay, such as ones just thrown, stay where they are.
                if (entity instanceof Item && ((Item) entity).getPickupDelay() == 0) {
                    entity.teleport(player.getLocation());
                }
            }
        }
    }
}
