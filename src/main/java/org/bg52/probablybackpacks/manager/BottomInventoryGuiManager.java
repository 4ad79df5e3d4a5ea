/*
 * Opens a backpack straight from the player's plain inventory view when it is right-clicked there.
 * The one click listener keeps only right-clicks in the bottom half of a view whose top is the
 * player's own crafting grid. It checks the clicked stack with BackpackManager, cancels the click
 * so the stack stays in place, and hands the player and stack to BackpackGuiManager on the next
 * tick.
 */
package org.bg52.probablybackpacks.manager;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * Opens a backpack that is right-clicked in the player's own inventory screen. Other screens keep
 * their normal right-click.
 */
public class BottomInventoryGuiManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final BackpackGuiManager guiManager;

    public BottomInventoryGuiManager(ProbablyBackpacks plugin, BackpackManager backpackManager, BackpackGuiManager guiManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.guiManager = guiManager;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The player's own inventory screen has a CRAFTING top inventory, so chests, workbenches
        // and every other screen are skipped here.
        if (!event.isRightClick()
                || event.getView().getTopInventory().getType() != InventoryType.CRAFTING
                || event.getClickedInventory() != event.getView().getBottomInventory()) return;
        ItemStack item = event.getCurrentItem();
        if (!backpackManager.isBackpack(item)) return;

        // Cancelled so the right-click does not also pick up half of the backpack stack.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        // A new screen can't be opened safely while this click is still being handled.
        Bukkit.getScheduler().runTask(plugin, () -> guiManager.openBackpack(player, item));
    }
}
