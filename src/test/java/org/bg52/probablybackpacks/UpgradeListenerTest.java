/*
 * Exercises four upgrades by firing Bukkit events at their listeners, or by opening and closing
 * the backpack screen. Before each test, Steve wears a leather backpack with refill, compacting,
 * jukebox and tool swapper installed together. Each test then fills the stored slots with store
 * and checks the result through stored or the player's inventory. block places a block on row y
 * 64, z 0, and the x values differ so that tests never reuse one block.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Jukebox;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The refill, compacting, jukebox and tool swapper upgrades, through their listeners. */
class UpgradeListenerTest extends ServerTest {
    /**
     * Set again before every test by wearUpgrades, so no state carries over between tests.
     */
    private Player steve;

    @BeforeEach
    void wearUpgrades() {
        steve = wearing("Steve", "leather_backpack");
        install(steve, "refill_upgrade", "compacting_upgrade", "jukebox_upgrade", "tool_swapper");
    }

    private Block block(int x, Material type) {
        Block block = host.getWorld().getBlockAt(x, 64, 0);
        block.setType(type);
        return block;
    }

    @Test
    void placingTheLastBlockRefillsTheHandATickLater() {
        store(steve, new ItemStack(Material.COBBLESTONE, 30));
        ItemStack last = new ItemStack(Material.COBBLESTONE);
        steve.getInventory().setItemInMainHand(last);
        // Fires the place event while the hand still holds the single cobblestone. Then it empties
        // the hand, as the server would after using up the last item.
        Bukkit.getPluginManager().callEvent(new BlockPlaceEvent(block(1, Material.COBBLESTONE), last, steve, EquipmentSlot.HAND));
        steve.getInventory().setItemInMainHand(null);
        host.tick(1);
        // The refill waits a tick. The whole stack of 30 from slot 0 comes into the hand and that
        // slot is emptied.
        assertEquals(new ItemStack(Material.COBBLESTONE, 30), steve.getInventory().getItemInMainHand());
        assertNull(stored(steve)[0]);
    }

    @Test
    void closingTheScreenCompactsCoal() {
        Bukkit.dispatchCommand(steve, "bp");
        // Puts coal straight into the open screen. The compaction happens on close, when the
        // screen is written back to the data.
        steve.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.COAL, 18));
        steve.closeInventory();
        // 18 coal is exactly two blocks of nine, so slot 0 holds two coal blocks and no remainder
        // spills into slot 1.
        assertEquals(new ItemStack(Material.COAL_BLOCK, 2), stored(steve)[0]);
        assertNull(stored(steve)[1]);
    }

    /** Nine coal make a block, but a full backpack has no slot left for the one coal over: nothing changes. */
    @Test
    void compactingLeavesCoalItHasNoRoomToSplit() {
        // 27 entries: 26 full dirt stacks plus the coal. Ten coal would split into one block and
        // one leftover coal, and the leftover has no free slot.
        ItemStack[] full = new ItemStack[27];
        for (int i = 1; i < full.length; i++) full[i] = new ItemStack(Material.DIRT, 64);
        full[0] = new ItemStack(Material.COAL, 10);
        store(steve, full);
        Bukkit.dispatchCommand(steve, "bp");
        steve.closeInventory();
        assertEquals(new ItemStack(Material.COAL, 10), stored(steve)[0]);
    }

    /** The first disc plays; a jukebox that holds a disc, playing or not, keeps it on another click. */
    @Test
    void rightClickingAJukeboxPlaysTheFirstDiscFromTheBackpack() {
        store(steve, new ItemStack(Material.DIRT), new ItemStack(Material.MUSIC_DISC_CAT), new ItemStack(Material.MUSIC_DISC_13));
        Block jukebox = block(2, Material.JUKEBOX);
        // A right click with no item in hand on the jukebox block.
        PlayerInteractEvent click = new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, null, jukebox);
        Bukkit.getPluginManager().callEvent(click);
        // The click is cancelled, so the normal jukebox interaction does not also run.
        assertTrue(click.isCancelled());
        assertEquals(Material.MUSIC_DISC_CAT, ((Jukebox) jukebox.getState()).getPlaying());
        // Slot 0 is dirt, so the first disc is the cat disc in slot 1. Slot 1 is emptied, and the
        // disc in slot 2 stays.
        assertNull(stored(steve)[1]);
        assertEquals(new ItemStack(Material.MUSIC_DISC_13), stored(steve)[2]);

        // A second click on the occupied jukebox must take no disc: the cat disc keeps playing and
        // the disc in slot 2 stays in the backpack.
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, null, jukebox));
        assertEquals(Material.MUSIC_DISC_CAT, ((Jukebox) jukebox.getState()).getPlaying());
        assertEquals(new ItemStack(Material.MUSIC_DISC_13), stored(steve)[2]);
    }

    @Test
    void leftClickingStoneSwapsInThePickaxeFromTheBackpack() {
        store(steve, new ItemStack(Material.DIAMOND_PICKAXE));
        ItemStack dirt = new ItemStack(Material.DIRT, 5);
        steve.getInventory().setItemInMainHand(dirt);
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(steve, Action.LEFT_CLICK_BLOCK, dirt, block(3, Material.STONE)));
        // The pickaxe from slot 0 goes into the hand and the five dirt from the hand take its
        // place in slot 0, so nothing is lost in the swap.
        assertEquals(new ItemStack(Material.DIAMOND_PICKAXE), steve.getInventory().getItemInMainHand());
        assertEquals(dirt, stored(steve)[0]);
    }

    /** The backpack itself held in the hand is never swapped into its own contents. */
    @Test
    void theHeldBackpackStaysInTheHand() {
        store(steve, new ItemStack(Material.DIAMOND_PICKAXE));
        ItemStack backpack = api.getEquippedItem(steve, "back", 0);
        // Takes the backpack off the back slot so it can be held. Its data stays reachable through
        // the UUID on the item, which dataOf reads.
        api.equipItem(steve, "back", 0, null);
        steve.getInventory().setItemInMainHand(backpack);
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(steve, Action.LEFT_CLICK_BLOCK, backpack, block(3, Material.STONE)));
        assertEquals(backpack, steve.getInventory().getItemInMainHand());
        // The pickaxe is still in the held backpack's own first slot, so no swap took place.
        assertEquals(new ItemStack(Material.DIAMOND_PICKAXE), BackpackData.fromBase64(dataOf(backpack).getItemsBase64())[0]);
    }
}
