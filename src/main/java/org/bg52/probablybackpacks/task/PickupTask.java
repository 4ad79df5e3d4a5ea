package org.bg52.probablybackpacks.task;

import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Stores items lying at the feet of players whose backpack has a pickup upgrade. The pickup event
 * does not fire when the player's inventory is full, so this covers that case.
 */
public class PickupTask extends BukkitRunnable {

    private static final double RADIUS = 1.5;

    private final BackpackManager backpackManager;

    public PickupTask(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (UUID id : backpackManager.getPickupPlayers()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            BackpackData data = backpackManager.getActiveBackpackWithPickup(player);
            if (data == null) continue;
            for (Entity entity : player.getNearbyEntities(RADIUS, RADIUS, RADIUS)) {
                if (entity instanceof Item && ((Item) entity).getPickupDelay() == 0) {
                    backpackManager.attemptPickup(player, (Item) entity, data);
                }
            }
        }
    }
}
