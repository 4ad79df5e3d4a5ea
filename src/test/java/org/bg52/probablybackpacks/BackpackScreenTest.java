/*
 * Drives the backpack screen through the test host's simulated clicks and ticks. It checks what
 * ends up in the screen, the player's inventory and the stored data, sometimes across a restart.
 * Each test builds its player with ServerTest helpers such as wearing, install and store, and
 * opens the screen with the bp command. Results are read through top, holder, stored and dataOf.
 * Tests tick once after each page-arrow click before checking the page.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackGuiManager.BackpackHolder;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The backpack screen, opening a backpack from one's own inventory and the
 * upgrade slots. Raw slots: 0-44 storage, 45/53 page arrows, 46-52 upgrades, 81-89 the hotbar.
 */
class BackpackScreenTest extends ServerTest {
    /**
     * Raw slot of hotbar slot 0 below the 54-slot screen: 54 top slots plus 27 main-inventory
     * slots.
     */
    private static final int HOTBAR = 81;

    @Test
    void itemsStayAcrossPagesClosingAndRestart() throws Exception {
        Player steve = wearing("Steve", "gold_backpack"); // 54 slots: two pages
        ItemStack backpack = api.getEquippedItem(steve, "back", 0);
        steve.getInventory().setItem(0, new ItemStack(Material.DIRT, 10));
        steve.getInventory().setItem(1, new ItemStack(Material.COBBLESTONE, 20));
        Bukkit.dispatchCommand(steve, "bp");
        // Puts the dirt into storage slot 0 of the first page.
        move(steve, HOTBAR, 0);
        // Slot 53 is the next-page arrow.
        host.click(steve, 53, ClickType.LEFT);
        host.tick(1);
        assertEquals(1, holder(steve).page);
        // Cobblestone from hotbar slot 1 goes into slot 8 of the second page, so closing has to
        // save both pages.
        move(steve, HOTBAR + 1, 8);
        steve.closeInventory();

        // After the restart the saved backpack stack is equipped again, so the checks below read
        // contents back from saved data.
        restart();
        steve = host.join("Steve");
        api.equipItem(steve, "back", 0, backpack);
        Bukkit.dispatchCommand(steve, "bp");
        assertEquals(new ItemStack(Material.DIRT, 10), top(steve).getItem(0));
        host.click(steve, 53, ClickType.LEFT);
        host.tick(1);
        assertEquals(new ItemStack(Material.COBBLESTONE, 20), top(steve).getItem(8));
        // Slot 45 is the previous-page arrow, which takes the screen back to page 0.
        host.click(steve, 45, ClickType.LEFT);
        host.tick(1);
        assertEquals(0, holder(steve).page);
    }

    /** By click, shift-click and drag (BlacklistTest refuses a blacklisted item). */
    @Test
    void aBackpackIsRefusedInStorageSlots() {
        Player steve = wearing("Steve", "leather_backpack");
        steve.getInventory().setItem(0, item("leather_backpack"));
        Bukkit.dispatchCommand(steve, "bp");
        // Lifts the spare backpack from hotbar slot 0 onto the cursor.
        host.click(steve, HOTBAR, ClickType.LEFT);
        // Putting it in storage slot 0 is cancelled; it stays on the cursor and the refusal
        // message is sent.
        assertTrue(host.click(steve, 0, ClickType.LEFT).isCancelled());
        assertTrue(plugin.getBackpackManager().isBackpack(steve.getItemOnCursor()));
        assertEquals("§cYou cannot put a backpack inside a backpack.", steve.getMessages().get(0));
        // Puts the backpack back in hotbar slot 0 before trying a shift-click.
        host.click(steve, HOTBAR, ClickType.LEFT);
        assertTrue(host.click(steve, HOTBAR, ClickType.SHIFT_LEFT).isCancelled());
        ItemStack other = steve.getInventory().getItem(0);
        // The drag is built by hand to cover raw slot 0 with the same stack and is fired straight
        // through the plugin manager.
        InventoryDragEvent drag = new InventoryDragEvent(steve.getOpenInventory(), other, Map.of(0, other));
        Bukkit.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
        assertNull(top(steve).getItem(0));
        assertTrue(plugin.getBackpackManager().isBackpack(other));
    }

    /**
     * With a stack upgrade three shift-clicked stacks of 64 fill a slot to 128, shown
     * as 64 with the real count, and the rest a second slot; the big stack comes out as 64 + 64.
     */
    @Test
    void shiftClickedStacksFillASlotToTheStackLimitAndComeOutAsNormalStacks() throws Exception {
        Player steve = wearing("Steve", "iron_backpack");
        ItemStack backpack = api.getEquippedItem(steve, "back", 0);
        install(steve, "stack_upgrade_0");
        for (int i = 0; i < 3; i++) steve.getInventory().setItem(i, new ItemStack(Material.REDSTONE, 64));
        Bukkit.dispatchCommand(steve, "bp");
        // Each shift-click is cancelled, and the stacks still leave the hotbar.
        for (int i = 0; i < 3; i++) assertTrue(host.click(steve, HOTBAR + i, ClickType.SHIFT_LEFT).isCancelled());
        // The third stack also went in, so 3 × 64 = 192 are stored: 128 in slot 0 and 64 in slot
        // 1.
        assertNull(steve.getInventory().getItem(2));
        steve.closeInventory();

        restart();
        steve = host.join("Steve");
        api.equipItem(steve, "back", 0, backpack);
        Bukkit.dispatchCommand(steve, "bp");
        ItemStack shown = top(steve).getItem(0);
        // The slot shows at most 64, and the real count of 128 is in the lore line.
        assertEquals(64, shown.getAmount());
        assertTrue(shown.getItemMeta().getLore().contains("§eAmount: 128"));
        assertEquals(new ItemStack(Material.REDSTONE, 64), top(steve).getItem(1));
        assertNull(top(steve).getItem(2));

        // Shift-clicking the 128 stack hands one normal 64 to the player and leaves 64 in the
        // slot.
        host.click(steve, 0, ClickType.SHIFT_LEFT);
        assertEquals(new ItemStack(Material.REDSTONE, 64), top(steve).getItem(0));
        assertEquals(new ItemStack(Material.REDSTONE, 64), steve.getInventory().getItem(0));
        host.click(steve, 0, ClickType.SHIFT_LEFT);
        assertNull(top(steve).getItem(0));
        steve.closeInventory();
        // After the second shift-click, only the untouched 64 in slot 1 remains stored.
        assertEquals(new ItemStack(Material.REDSTONE, 64), stored(steve)[1]);
        assertTrue(Arrays.stream(stored(steve)).filter(Objects::nonNull).count() == 1);
    }

    /** A stack topped up past 64 on a page not shown keeps its real count, so refill takes a normal stack from it. */
    @Test
    void aStackToppedUpOnAnotherPageIsStoredWithItsRealCount() {
        Player steve = wearing("Steve", "gold_backpack"); // 54 slots: two pages
        install(steve, "stack_upgrade_0", "refill_upgrade");
        // A page has 45 storage slots, so index 50 puts this stack on the second page.
        ItemStack[] items = new ItemStack[51];
        items[50] = new ItemStack(Material.COBBLESTONE, 64);
        store(steve, items);
        steve.getInventory().setItem(0, new ItemStack(Material.COBBLESTONE, 64));
        Bukkit.dispatchCommand(steve, "bp");
        // The shift-clicked 64 tops up the stack at index 50 to 128, even though that page is not
        // shown.
        host.click(steve, HOTBAR, ClickType.SHIFT_LEFT);
        steve.closeInventory();

        ItemStack last = new ItemStack(Material.COBBLESTONE);
        steve.getInventory().setItemInMainHand(last);
        Block placed = host.getWorld().getBlockAt(1, 64, 0);
        placed.setType(Material.COBBLESTONE);
        // The hand is emptied after the event, as if the placed block used up the item; the refill
        // is checked a tick later.
        Bukkit.getPluginManager().callEvent(new BlockPlaceEvent(placed, last, steve, EquipmentSlot.HAND));
        steve.getInventory().setItemInMainHand(null);
        host.tick(1);
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), steve.getInventory().getItemInMainHand());
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), stored(steve)[50]);
    }

    /** A given backpack has no UUID; a right-click in the player's inventory opens it next tick. */
    @Test
    void rightClickInOwnInventoryOpensABackpackAndGivesItAUuid() {
        Player alex = host.join("Alex");
        alex.getInventory().setItem(0, item("leather_backpack"));
        assertNull(dataOf(alex.getInventory().getItem(0)));
        // Computed from the top inventory's size plus the 27 main slots, since this is the
        // player's own view.
        int hotbar0 = alex.getOpenInventory().getTopInventory().getSize() + 27;
        // Cancelled at once, but the screen only opens after the tick below.
        assertTrue(host.click(alex, hotbar0, ClickType.RIGHT).isCancelled());
        host.tick(1);
        BackpackData data = dataOf(alex.getInventory().getItem(0));
        assertNotNull(data);
        assertEquals(data.getUuid(), holder(alex).uuid);
    }

    /** Only upgrades go into upgrade slots, and a magnet counts once the screen closes. */
    @Test
    void magnetInAnUpgradeSlotCountsAfterCloseAndOtherItemsAreRefused() {
        Player steve = wearing("Steve", "leather_backpack"); // 27 slots, upgrade slot 46
        ItemStack[] full = new ItemStack[27];
        // All 27 slots are full, so there is no free storage slot.
        Arrays.fill(full, new ItemStack(Material.DIRT, 64));
        store(steve, full);
        steve.getInventory().setItem(0, new ItemStack(Material.DIRT));
        steve.getInventory().setItem(1, item("magnet_upgrade"));
        Bukkit.dispatchCommand(steve, "bp");
        host.click(steve, HOTBAR, ClickType.LEFT);
        // Plain dirt is refused in upgrade slot 46.
        assertTrue(host.click(steve, 46, ClickType.LEFT).isCancelled());
        host.click(steve, HOTBAR, ClickType.LEFT);
        // With storage full, the shift-click is cancelled rather than using the free upgrade slot.
        assertTrue(host.click(steve, HOTBAR, ClickType.SHIFT_LEFT).isCancelled(), "a full page must not spill into 46");
        assertNull(top(steve).getItem(46));

        // The magnet upgrade, shift-clicked from hotbar slot 1, does go into an upgrade slot.
        host.click(steve, HOTBAR + 1, ClickType.SHIFT_LEFT);
        steve.closeInventory();
        // The magnet player set is checked a tick after closing.
        host.tick(1);
        assertTrue(plugin.getBackpackManager().getMagnetPlayers().contains(steve.getUniqueId()));
    }

    /** Without the stack upgrade 2 x 128 become 4 x 64, one into a free slot, one to the player. */
    @Test
    void takingOutAStackUpgradeUnstacksWhatNoLongerFits() {
        Player steve = wearing("Steve", "leather_backpack"); // 27 slots
        install(steve, "stack_upgrade_0");
        // 26 of the 27 slots are filled, leaving index 26 free, and two of them hold 128
        // cobblestone.
        ItemStack[] items = new ItemStack[26];
        Arrays.fill(items, new ItemStack(Material.DIRT, 64));
        items[0] = items[1] = new ItemStack(Material.COBBLESTONE, 128);
        store(steve, items);
        Bukkit.dispatchCommand(steve, "bp");
        // Slot 46 holds the stack upgrade, and clicking it takes the upgrade out.
        host.click(steve, 46, ClickType.LEFT);
        steve.closeInventory();

        ItemStack[] after = stored(steve);
        ItemStack stack = new ItemStack(Material.COBBLESTONE, 64);
        // 2 × 128 = 256 = 4 × 64. Two stacks stay in slots 0 and 1, the third fills free index 26
        // and the fourth goes to the player's slot 0.
        assertEquals(List.of(stack, stack, stack), List.of(after[0], after[1], after[26]));
        assertEquals(stack, steve.getInventory().getItem(0));
    }

    /** Picks up the stack on one raw slot and puts it down on another. */
    private void move(Player player, int from, int to) {
        host.click(player, from, ClickType.LEFT);
        host.click(player, to, ClickType.LEFT);
    }

    private Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    private BackpackHolder holder(Player player) {
        // Fails the test if the open screen is not a backpack screen.
        return assertInstanceOf(BackpackHolder.class, top(player).getHolder());
    }
}
