/*
 * Routes an item a player picks up into a backpack that has a pickup or magnet upgrade. The
 * backpack in the Curios "back" slot at index 0 is tried first, then each inventory stack in slot
 * order. The first backpack whose attemptPickup reports a move cancels the world pickup and ends
 * the search. A backpack is found through the UUID stored on its stack, which leads to its
 * BackpackData and installed upgrades.
 */
package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BackpackPickupListener implements Listener {
    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public BackpackPickupListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        // Pickups already cancelled by another handler are left alone, and only players are
        // served; mobs picking up items are ignored.
        if (event.isCancelled()) return;
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        ItemStack itemStack = event.getItem().getItemStack();

        // 1. Check the backpack in the Curios back slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        // True means the item went into the back-slot backpack and the event is already cancelled;
        // false falls through to the inventory scan.
        if (tryAddToBackpack(backItem, itemStack, event)) return;

        // 2. Check backpacks in the player inventory
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack invItem = contents[i];
            if (tryAddToBackpack(invItem, itemStack, event)) return;
            
            // Stops scanning once the picked-up stack's amount has reached zero or below, since
            // nothing is left to place.
            if (itemStack.getAmount() <= 0) break; // All picked up / consumed
        }
    }

    private boolean tryAddToBackpack(ItemStack backpackItem, ItemStack itemToPickup, EntityPickupItemEvent event) {
        if (!backpackManager.isBackpack(backpackItem)) return false;
        
        String uuidStr = getBackpackUuid(backpackItem);
        if (uuidStr == null) return false;

        BackpackData data = backpackManager.getBackpackData(uuidStr);
        if (data == null) return false;

        // Only backpacks with a pickup or magnet upgrade collect items
        if (!hasPickupUpgrade(data)) return false;

        // If the items went into this backpack, cancel the world pickup
        boolean moved = backpackManager.attemptPickup((Player) event.getEntity(), event.getItem(), data);
        if (moved) {
             event.setCancelled(true);
             return true;
        }
        return false;
    }

    private boolean hasPickupUpgrade(BackpackData data) {
        // An upgrade counts only if it is a non-air stack with meta whose CuriosPaper item id is
        // "pickup_upgrade" or "magnet_upgrade"; the first match returns true.
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null) return false;
        for (ItemStack upg : upgrades) {
            if (upg != null && upg.getType() != Material.AIR && upg.hasItemMeta()) {
                PersistentDataContainer pdc = upg.getItemMeta().getPersistentDataContainer();
                String id = pdc.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
                if ("pickup_upgrade".equals(id) || "magnet_upgrade".equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getBackpackUuid(ItemStack item) {
        // Null stacks and stacks without meta give null, which tryAddToBackpack treats as not a
        // usable backpack.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
    }
}
