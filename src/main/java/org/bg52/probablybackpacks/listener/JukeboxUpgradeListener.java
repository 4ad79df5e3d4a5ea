package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.Jukebox;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for right-clicks on jukeboxes while the player has the Jukebox
 * Upgrade active. Automatically pulls a music disc from the backpack and
 * inserts it into the jukebox.
 */
public class JukeboxUpgradeListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    // Track which jukebox a disc was inserted into
    private final Map<UUID, Location> insertedDiscs = new HashMap<>();

    public JukeboxUpgradeListener(ProbablyBackpacks plugin, BackpackManager backpackManager,
                                   CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Matching on the action name accepts both right-click actions; air clicks have no clicked
        // block and are dropped by the null check below.
        if (event.getAction().name().contains("RIGHT") == false) {
            return;
        }
        if (event.getClickedBlock() == null) {
            return;
        }
        if (event.getClickedBlock().getType() != Material.JUKEBOX) {
            return;
        }

        Player player = event.getPlayer();

        // Don't interfere with holding items
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Only an empty main hand triggers the pull, so clicking with a disc or any other item
        // keeps the normal jukebox behaviour.
        if (hand != null && hand.getType() != Material.AIR) {
            return;
        }

        // Check if jukebox state is a Jukebox (holding a disc = don't touch)
        BlockState state = event.getClickedBlock().getState();
        if (state instanceof Jukebox) {
            Jukebox jukebox = (Jukebox) state;
            // A jukebox that holds a disc, playing or with its song ended, is left alone, so
            // nothing is taken from the backpack and the disc isn't overwritten.
            if (jukebox.getPlaying() != Material.AIR) {
                // Already has a disc — let the player take out the disc naturally
                return;
            }
        }

        // Find a backpack with jukebox upgrade
        BackpackData bpData = findBackpackWithJukebox(player);
        if (bpData == null) {
            return;
        }

        // Pull a music disc from the backpack
        ItemStack[] items = BackpackData.fromBase64(bpData.getItemsBase64());
        int discIndex = -1;

        // The first slot holding any disc wins, so slot order in the backpack decides which disc
        // plays.
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && isMusicDisc(items[i].getType())) {
                discIndex = i;
                break;
            }
        }

        // The message is sent without cancelling the event, so the normal right-click still goes
        // through.
        if (discIndex < 0) {
            player.sendMessage("§eNo music discs found in your backpack.");
            return;
        }

        // Cancel the normal interact so we can handle it ourselves
        event.setCancelled(true);

        // Take the disc
        ItemStack disc = items[discIndex].clone();
        // Exactly one disc leaves the backpack: a stack of 3 leaves 2, and a stack of 1 turns the
        // slot into null.
        disc.setAmount(1);
        items[discIndex].setAmount(items[discIndex].getAmount() - 1);
        if (items[discIndex].getAmount() <= 0) {
            items[discIndex] = null;
        }
        // The whole slot array is re-encoded and saved before the jukebox is changed.
        bpData.setItemsBase64(BackpackData.toBase64(items));
        backpackManager.saveBackpacks();

        // Put disc into jukebox
        if (state instanceof Jukebox) {
            Jukebox jukebox = (Jukebox) state;
            jukebox.setPlaying(disc.getType());
            jukebox.update();
            // One entry per player; a later insert replaces the earlier location.
            insertedDiscs.put(player.getUniqueId(), event.getClickedBlock().getLocation());
        }

        // For example, MUSIC_DISC_CAT shows as "cat" and MUSIC_DISC_13 as "13".
        String discName = disc.getType().name().replace("MUSIC_DISC_", "")
                .toLowerCase().replace('_', ' ');
        player.sendMessage("§6Now playing: §e" + discName + " §7(from backpack)");
    }

    /** Finds an accessible backpack data that has the Jukebox Upgrade. */
    private BackpackData findBackpackWithJukebox(Player player) {
        // Check back slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        // The worn back slot (index 0) is checked before the inventory, so an equipped backpack
        // takes priority.
        if (backpackManager.isBackpack(backItem)) {
            String uuid = getBackpackUuid(backItem);
            if (uuid != null) {
                BackpackData data = backpackManager.getBackpackData(uuid);
                if (data != null && hasJukeboxUpgrade(data)) {
                    return data;
                }
            }
        }

        // Check inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (backpackManager.isBackpack(item)) {
                String uuid = getBackpackUuid(item);
                if (uuid != null) {
                    BackpackData data = backpackManager.getBackpackData(uuid);
                    if (data != null && hasJukeboxUpgrade(data)) {
                        return data;
                    }
                }
            }
        }

        // Null when no backpack on the player carries the upgrade.
        return null;
    }

    /**
     * An upgrade is recognised only by the CuriosPaper item-id string "jukebox_upgrade". A missing
     * upgrade array, id key or item meta counts as no upgrade.
     */
    private boolean hasJukeboxUpgrade(BackpackData data) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null) {
            return false;
        }
        NamespacedKey idKey = curiosApi.getItemIdKey();
        if (idKey == null) {
            return false;
        }
        for (ItemStack upg : upgrades) {
            if (upg == null || upg.hasItemMeta() == false) {
                continue;
            }
            String id = upg.getItemMeta().getPersistentDataContainer()
                    .get(idKey, PersistentDataType.STRING);
            if ("jukebox_upgrade".equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean isMusicDisc(Material mat) {
        // Discs are recognised by name prefix, so any material named MUSIC_DISC_* counts.
        return mat.name().startsWith("MUSIC_DISC_");
    }

    /**
     * Null for a null item, an item without meta, or one lacking the backpack UUID key.
     */
    private String getBackpackUuid(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer()
                    .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        }
        return null;
    }
}
