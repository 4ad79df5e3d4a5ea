/*
 * Checks the blacklist end to end in one scenario. A non-op is turned away from the editor, and an
 * op adds TNT by clicking it in their own inventory. The backpack screen and the pickup upgrade
 * then refuse TNT. After a restart the entry is still listed, and removing it lets the pickup
 * upgrade store TNT again.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** An op blacklists TNT with /bp blacklist; backpacks then refuse it until it is removed. */
class BlacklistTest extends ServerTest {
    /**
     * Raw slot of hotbar slot 0 below a 54-slot screen: 54 + 27.
     */
    private static final int HOTBAR = 81;

    @Test
    void anOpEditsTheBlacklistAndBackpacksRefuseWhatIsOnIt() throws Exception {
        Player guest = host.join("Guest");
        Bukkit.dispatchCommand(guest, "bp blacklist");
        assertEquals("§cYou don't have permission to edit the blacklist.", guest.getMessages().get(0));
        // The refused player's view is still their own inventory, so no editor screen was opened.
        assertEquals(InventoryType.CRAFTING, top(guest).getType());
        host.quit(guest); // would pick up the drops below

        Player admin = wearing("Admin", "leather_backpack");
        ItemStack backpack = api.getEquippedItem(admin, "back", 0);
        install(admin, "pickup_upgrade");
        admin.setOp(true);
        admin.getInventory().setItem(0, new ItemStack(Material.TNT));
        Bukkit.dispatchCommand(admin, "bp blacklist");
        // Clicking the TNT in the hotbar adds it to the list; the click is cancelled, so the TNT
        // stays.
        host.click(admin, HOTBAR, ClickType.LEFT);
        assertEquals(new ItemStack(Material.TNT), top(admin).getItem(0));
        assertEquals(new ItemStack(Material.TNT), admin.getInventory().getItem(0), "the own item stays");
        admin.closeInventory();

        Bukkit.dispatchCommand(admin, "bp");
        host.click(admin, HOTBAR, ClickType.LEFT);
        // Placing blacklisted TNT into the backpack is cancelled.
        assertTrue(host.click(admin, 0, ClickType.LEFT).isCancelled());
        assertNull(top(admin).getItem(0));
        // Puts the TNT back in hotbar slot 0.
        host.click(admin, HOTBAR, ClickType.LEFT);
        admin.closeInventory();
        dropAtFeet(admin);
        // The dropped TNT stacks with the one in slot 0 instead of going into the backpack.
        assertEquals(new ItemStack(Material.TNT, 2), admin.getInventory().getItem(0), "picked up normally");
        assertTrue(Arrays.stream(stored(admin)).allMatch(Objects::isNull));

        restart();
        admin = host.join("Admin");
        admin.setOp(true);
        api.equipItem(admin, "back", 0, backpack);
        Bukkit.dispatchCommand(admin, "bp blacklist");
        assertEquals(new ItemStack(Material.TNT), top(admin).getItem(0), "still listed after a restart");
        // Clicking the entry on the screen removes it.
        host.click(admin, 0, ClickType.LEFT);
        assertNull(top(admin).getItem(0));
        admin.closeInventory();
        dropAtFeet(admin);
        // With TNT no longer listed, the pickup upgrade stores the drop in the backpack.
        assertEquals(new ItemStack(Material.TNT), stored(admin)[0]);
    }

    private void dropAtFeet(Player player) {
        // Drops one TNT on the player and lets the world run 11 ticks so the drop can be picked
        // up.
        host.getWorld().dropItem(player.getLocation(), new ItemStack(Material.TNT));
        host.tick(11);
    }

    private Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }
}
