/*
 * Refills the main hand from a backpack after a block place or an item consume uses up its last
 * item. Both handlers run at MONITOR priority and skip cancelled events, and each first checks
 * that the stack was down to one and that a carried backpack, in the curios back slot or anywhere
 * in the inventory, holds an upgrade whose item id is refill_upgrade. A copy of the used item then
 * goes to a task run one tick later, which takes a matching stack out of the first qualifying
 * backpack and puts it in the hand.
 */
package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles the Refill Upgrade — when a player uses/places their last item
 * of a stack that's backed by a backpack with a Refill Upgrade, the
 * listener automatically pulls a matching item from the backpack to the
 * player's hand.
 */
public class RefillListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public RefillListener(ProbablyBackpacks plugin, BackpackManager backpackManager,
                          CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Only main-hand placements count, because the refill always writes to the main hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        // An amount of one means this placement empties the slot; the stack is cloned so the
        // template keeps its type and meta whatever happens to the hand stack afterwards.
        ItemStack item = event.getItemInHand();

        // Check if this was the last item in the stack
        if (item.getAmount() == 1 && canRefill(player)) {
            // Find the next matching item from backpack
            scheduleRefill(player, item.clone());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        // Check if the consumed item is the last one in hand
        ItemStack handItem = player.getInventory().getItemInMainHand();
        ItemStack eventItem = event.getItem();

        // The main-hand stack must be similar to the consumed item and down to one, so eating the
        // second of two apples schedules a refill while eating the first does not.
        if (handItem.isSimilar(eventItem) && handItem.getAmount() == 1 && canRefill(player)) {
            scheduleRefill(player, eventItem.clone());
        }
    }

    /**
     * Quick check made during the event: true as soon as the back-slot item or any inventory item
     * is a backpack with the refill upgrade, scanning in that order.
     */
    private boolean canRefill(Player player) {
        // Check back slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (hasRefillUpgrade(backItem)) {
            return true;
        }
        // Check inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (hasRefillUpgrade(item)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasRefillUpgrade(ItemStack item) {
        if (!backpackManager.isBackpack(item)) {
            return false;
        }
        String uuidStr = getBackpackUuid(item);
        if (uuidStr == null) {
            return false;
        }
        BackpackData data = backpackManager.getBackpackData(uuidStr);
        if (data != null && hasRefillUpgrade(data)) {
            return true;
        }
        return false;
    }

    /** Schedule refill on the next tick so the event has time to process. */
    private void scheduleRefill(Player player, ItemStack original) {
        // The one-tick delay lets the use finish before the hand is inspected; the player
        // reference is held by the task, so a player who left meanwhile is skipped.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            // Only refill if hand is empty
            ItemStack currentHand = player.getInventory().getItemInMainHand();
            // Any item already back in the hand stops the refill, so nothing in the hand is
            // overwritten.
            if (currentHand != null && currentHand.getType() != Material.AIR
                    && currentHand.getAmount() > 0) {
                return;
            }

            // Check back slot
            ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
            // Backpacks are tried in the same order as canRefill, and the first one that yields a
            // stack ends the search, so at most one stack is pulled per use.
            if (tryRefillFromBackpack(player, backItem, original)) {
                return;
            }
            // Check inventory
            for (ItemStack item : player.getInventory().getContents()) {
                if (tryRefillFromBackpack(player, item, original)) {
                    return;
                }
            }
        }, 1L);
    }

    /**
     * Every early false lets the caller move on to the next candidate: not a backpack, no uuid, no
     * stored data, no refill upgrade, or no matching stack.
     */
    private boolean tryRefillFromBackpack(Player player, ItemStack backpackItem, ItemStack original) {
        if (!backpackManager.isBackpack(backpackItem)) {
            return false;
        }
        String uuidStr = getBackpackUuid(backpackItem);
        if (uuidStr == null) {
            return false;
        }
        BackpackData data = backpackManager.getBackpackData(uuidStr);
        if (data == null) {
            return false;
        }
        if (!hasRefillUpgrade(data)) {
            return false;
        }

        // Only a non-null stack from the manager replaces the main hand and plays the pickup
        // sound.
        ItemStack refilled = backpackManager.findAndTakeStack(data, original);
        if (refilled != null) {
            player.getInventory().setItemInMainHand(refilled);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.5f);
            return true;
        }
        return false;
    }

    /**
     * Upgrades are recognised by the string stored under the curios item id key in their
     * persistent data, not by material; empty and meta-less slots are skipped.
     */
    private boolean hasRefillUpgrade(BackpackData data) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null) {
            return false;
        }
        for (ItemStack upg : upgrades) {
            if (upg == null || upg.getType() == Material.AIR) {
                continue;
            }
            if (!upg.hasItemMeta()) {
                continue;
            }
            PersistentDataContainer pdc = upg.getItemMeta().getPersistentDataContainer();
            String id = pdc.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
            if ("refill_upgrade".equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the uuid string that links a backpack item to its stored BackpackData; null when there
     * is no item, no meta or no uuid entry.
     */
    private String getBackpackUuid(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer()
                    .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        }
        return null;
    }
}
