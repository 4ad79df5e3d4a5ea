/*
 * Lets a player edit the backpack blacklist through a 54-slot chest screen. open builds a fresh
 * screen marked by a private holder class and fills it with one single item per material in
 * BlacklistManager's set. onClick recognises that holder and cancels every click, so no item
 * moves. A click on the screen removes that material and a click in the player's own inventory
 * adds it. Each change goes through BlacklistManager, and the screen is then refilled from its set
 * so the display follows the stored list.
 */
package org.bg52.probablybackpacks.manager;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The /bp blacklist screen. It shows one item per blacklisted material; clicking one of the
 * player's own items adds its material, clicking an entry removes it. Nothing can be moved.
 */
public class BlacklistGuiManager implements Listener {

    /**
     * Source of the materials drawn on the screen and target of every add or remove made from it.
     */
    private final BlacklistManager blacklistManager;

    public BlacklistGuiManager(ProbablyBackpacks plugin, BlacklistManager blacklistManager) {
        this.blacklistManager = blacklistManager;
        // Registers itself at construction, so a second instance would handle each click twice.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Marks the screen so its clicks are recognised.
     */
    private static class BlacklistHolder implements InventoryHolder {
        /**
         * Created with this holder as owner, so getHolder() on the inventory returns a
         * BlacklistHolder and onClick can tell this screen apart from any other with the same
         * title.
         */
        private final Inventory inventory = Bukkit.createInventory(this, 54, "§8Backpack Blacklist");

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public void open(Player player) {
        // A new holder per open gives each player their own inventory; all of them are filled from
        // the same set.
        Inventory inv = new BlacklistHolder().getInventory();
        fill(inv);
        player.openInventory(inv);
    }

    /**
     * Entries past the 54 slots are not shown.
     */
    private void fill(Inventory inv) {
        // Cleared first so a removed material disappears. addItem then places entries left to
        // right in set order, which for an EnumSet is the enum's declaration order.
        inv.clear();
        for (Material material : blacklistManager.getBlacklist()) {
            inv.addItem(new ItemStack(material));
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The check uses the view's top inventory, so clicks in the player's own half of this
        // screen pass too and count as additions.
        if (!(event.getInventory().getHolder() instanceof BlacklistHolder)) return;
        // Cancelled before anything else, including clicks on empty slots, so the click itself
        // never changes either half of the view.
        event.setCancelled(true);

        ItemStack item = event.getCurrentItem();
        // An empty slot gives null or AIR, and AIR would otherwise be added as a material.
        if (item == null || item.getType() == Material.AIR) return;
        Material material = item.getType();

        // A click in the top inventory means an entry was clicked, so it is removed. A click
        // anywhere else adds that item's material, and the item stays with the player because the
        // click is cancelled.
        if (event.getClickedInventory() == event.getView().getTopInventory()) {
            blacklistManager.remove(material);
            event.getWhoClicked().sendMessage("§e" + material.name() + " §7removed from the blacklist.");
        } else {
            // Adding a material already listed leaves the set unchanged but still saves and still
            // sends the message.
            blacklistManager.add(material);
            event.getWhoClicked().sendMessage("§c" + material.name() + " §7added to the blacklist.");
        }
        // Only this player's open screen is refilled; other open copies keep their old contents
        // until reopened.
        fill(event.getInventory());
    }
}
