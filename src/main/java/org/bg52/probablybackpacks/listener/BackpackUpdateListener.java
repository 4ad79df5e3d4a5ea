package org.bg52.probablybackpacks.listener;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

/**
 * Recomputes a player's magnet, pickup and feeding abilities after anything that may have moved
 * a backpack or changed its upgrades. The recompute waits a tick so it sees the finished change.
 */
public class BackpackUpdateListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;

    public BackpackUpdateListener(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player) update((Player) event.getPlayer());
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        update(event.getPlayer());
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player) update((Player) event.getEntity());
    }

    private void update(Player player) {
        Bukkit.getScheduler().runTask(plugin, () -> backpackManager.updatePlayerAbilities(player));
    }
}
