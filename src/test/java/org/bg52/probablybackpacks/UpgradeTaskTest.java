/*
 * Covers the upgrades that act on their own over server ticks: magnet, pickup and feeding. It also
 * covers BackpackData.addItem, which pickup relies on. The tests first fill stored slots with
 * store, then advance time with host.tick, then read back the stored array and the player's
 * inventory. The stack upgrade test relies on addItem's limit argument, which lets a slot hold
 * 128.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The magnet, pickup and feeding tasks, and stack upgrades on pickup. */
class UpgradeTaskTest extends ServerTest {

    private static ItemStack cobblestone(int amount) {
        return new ItemStack(Material.COBBLESTONE, amount);
    }

    @Test
    void magnetPullsADropFiveBlocksAwayIntoTheBackpack() {
        Player steve = wearing("Steve", "leather_backpack");
        install(steve, "magnet_upgrade");
        // The drop lies five blocks along x from the player.
        Item drop = host.getWorld().dropItem(steve.getLocation().add(5, 0, 0), cobblestone(10));
        host.tick(30);
        assertTrue(drop.isDead());
        assertEquals(cobblestone(10), stored(steve)[0]);
        // The magnet puts the pull into the backpack, not the player's inventory.
        assertFalse(steve.getInventory().contains(Material.COBBLESTONE));
    }

    /** What the backpack cannot take on the pickup event goes into the inventory as usual. */
    @Test
    void aPartialFitOnThePickupEventLeavesTheRestToTheInventory() {
        Player steve = wearing("Steve", "leather_backpack");
        install(steve, "pickup_upgrade");
        // 26 full stone stacks leave one free slot, index 26. store pads up to the backpack's slot
        // count, so that slot is null.
        ItemStack[] full = new ItemStack[26];
        Arrays.fill(full, new ItemStack(Material.STONE, 64));
        store(steve, full);
        host.getWorld().dropItem(steve.getLocation(), cobblestone(100));
        host.tick(11);
        // 100 cobblestone: 64 fill the free backpack slot and the other 36 go to the first
        // inventory slot.
        assertEquals(cobblestone(64), stored(steve)[26]);
        assertEquals(cobblestone(36), steve.getInventory().getItem(0));
    }

    /** The inventory is full, so no pickup event fires: PickupTask stores what lies at the feet. */
    @Test
    void pickupTaskStoresUpToTheStackUpgradeLimitAndLeavesTheRest() {
        Player steve = wearing("Steve", "copper_backpack");
        install(steve, "pickup_upgrade", "stack_upgrade_0");
        // All 36 main inventory slots are full, so the drop can only reach the backpack through
        // the pickup task.
        for (int i = 0; i < 36; i++) steve.getInventory().setItem(i, new ItemStack(Material.DIRT, 64));
        ItemStack[] full = new ItemStack[35];
        Arrays.fill(full, new ItemStack(Material.STONE, 64));
        store(steve, full);

        Item first = host.getWorld().dropItem(steve.getLocation(), cobblestone(100));
        host.tick(30);
        assertTrue(first.isDead());
        // This works because stack_upgrade_0 raises the per-slot limit to 128.
        assertEquals(cobblestone(100), stored(steve)[35], "one slot holds 100 under the limit of 128");

        Item second = host.getWorld().dropItem(steve.getLocation(), cobblestone(50));
        host.tick(20);
        // The second drop of 50 tops slot 35 up from 100 to 128, taking 28. The remaining 22 stay
        // on the ground as the same, still-living entity.
        assertEquals(cobblestone(128), stored(steve)[35]);
        assertFalse(second.isDead());
        assertEquals(22, second.getItemStack().getAmount());
    }

    @Test
    void feedingFeedsAHungryPlayerOneBread() {
        Player steve = wearing("Steve", "leather_backpack");
        install(steve, "feeding_upgrade");
        store(steve, new ItemStack(Material.BREAD, 3));
        steve.setFoodLevel(10);
        steve.setSaturation(0);
        host.tick(40);
        // One bread: food 10 becomes 15 and saturation 0 becomes 6.0, and the stack goes from 3 to
        // 2.
        assertEquals(15, steve.getFoodLevel());
        assertEquals(6.0f, steve.getSaturation());
        assertEquals(new ItemStack(Material.BREAD, 2), stored(steve)[0]);
    }

    @Test
    void addItemTopsUpSimilarStacksBeforeEmptySlotsAndReturnsLeftoversUnderZero() {
        BackpackData data = new BackpackData(UUID.randomUUID(), "leather_backpack", null);
        data.setItemsBase64(BackpackData.toBase64(new ItemStack[] {null, cobblestone(100)}));
        // With a limit of 128, the 100 first top slot 1 up from 100 to 128, which takes 28. The
        // other 72 go into the empty slot 0, and nothing is left over.
        assertTrue(data.addItem(cobblestone(100), 128).isEmpty());
        assertEquals(Arrays.asList(cobblestone(72), cobblestone(128)), Arrays.asList(BackpackData.fromBase64(data.getItemsBase64())));

        // Slot 0 can take only 56 more, from 72 to 128, so 44 are left over. The map key 0 matches
        // the index of the first item passed to addItem.
        assertEquals(Map.of(0, cobblestone(44)), data.addItem(cobblestone(100), 128));
        assertEquals(Arrays.asList(cobblestone(128), cobblestone(128)), Arrays.asList(BackpackData.fromBase64(data.getItemsBase64())));
    }
}
