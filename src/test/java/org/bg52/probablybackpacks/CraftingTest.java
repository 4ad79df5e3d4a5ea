/*
 * Tests crafting and smithing backpacks by laying items into a grid with simulated clicks and
 * taking the result. lay puts a stack in hotbar slot 0, lifts it onto the cursor and right-clicks
 * one item into each given raw slot. take lifts the result and clears the cursor. The tests check
 * that a new backpack gets a UUID and that tier-ups keep equal BackpackData with more storage.
 * They also check that the player's 2×2 grid logs no SEVERE error and that a shaped recipe matches
 * when shifted in the grid.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Crafting and smithing backpacks in a workbench and smithing table. */
class CraftingTest extends ServerTest {
    /** Raw slot of hotbar slot 0 below a workbench (10 top slots), a smithing table (4) and none (5). */
    private static final int WORKBENCH_HOTBAR = 37, SMITHING_HOTBAR = 31, OWN_HOTBAR = 32;

    /** Picks the stack up from hotbar slot 0, then right-clicks one item into each raw slot. */
    private void lay(Player player, int hotbarRaw, ItemStack stack, int... rawSlots) {
        // Overwrites hotbar slot 0. Each call passes exactly as many items as raw slots, so the
        // cursor is empty again before the next call.
        player.getInventory().setItem(0, stack);
        host.click(player, hotbarRaw, ClickType.LEFT);
        for (int raw : rawSlots) host.click(player, raw, ClickType.RIGHT);
    }

    /** Takes the result slot onto the empty cursor and returns it. */
    private ItemStack take(Player player, int resultRaw) {
        // Left-clicking the result slot with an empty cursor puts the crafted item on the cursor.
        host.click(player, resultRaw, ClickType.LEFT);
        ItemStack taken = player.getItemOnCursor();
        // Clears the cursor so the next lay starts empty.
        player.setItemOnCursor(null);
        return taken;
    }

    @Test
    void aCraftedBackpackGetsAUuidAndATierUpOfADyedOneKeepsItsUuidContentsAndColour() {
        Player steve = wearing("Steve", "leather_backpack", "red");
        steve.openWorkbench(null, true);
        // Raw slots 1-9 are the 3×3 grid and 0 is the result. Leather fills every cell but the top
        // middle and the centre.
        lay(steve, WORKBENCH_HOTBAR, new ItemStack(Material.LEATHER, 7), 1, 3, 4, 6, 7, 8, 9);
        lay(steve, WORKBENCH_HOTBAR, new ItemStack(Material.STRING), 2);
        lay(steve, WORKBENCH_HOTBAR, new ItemStack(Material.CHEST), 5);
        ItemStack leather = take(steve, 0);
        BackpackData data = dataOf(leather);
        assertNotNull(data);
        // The UUID is also written into the lore.
        assertTrue(leather.getItemMeta().getLore().contains("§8UUID: " + data.getUuid()));

        // The worn red backpack, not the one just crafted, is the one tiered up next.
        leather = api.getEquippedItem(steve, "back", 0);
        data = dataOf(leather);
        // Diamonds in the last of 27 slots check that contents survive the change in size.
        ItemStack[] items = new ItemStack[27];
        items[26] = new ItemStack(Material.DIAMOND, 5);
        data.setItemsBase64(BackpackData.toBase64(items));
        steve.openWorkbench(null, true);
        lay(steve, WORKBENCH_HOTBAR, leather, 5);
        lay(steve, WORKBENCH_HOTBAR, new ItemStack(Material.COPPER_INGOT, 8), 1, 2, 3, 4, 6, 7, 8, 9);
        ItemStack copper = take(steve, 0);
        // The result slot is empty after one take.
        assertNull(steve.getOpenInventory().getTopInventory().getItem(0), "a second click would give a second backpack");

        // The copper item's data equals the leather backpack's, and the checks below read the type
        // and the storage from that object.
        assertEquals(data, dataOf(copper));
        assertEquals("copper_backpack", data.getType());
        ItemStack[] stored = BackpackData.fromBase64(data.getItemsBase64());
        // Storage grows from 27 to 36 slots, and the diamonds stay at index 26.
        assertEquals(36, stored.length);
        assertEquals(new ItemStack(Material.DIAMOND, 5), stored[26]);
        ItemMeta meta = copper.getItemMeta();
        assertEquals("probablybackpacks:backpacks/copper/red", meta.getItemModel().toString());
        assertEquals(100000 + 14 * 100 + 2, meta.getCustomModelData());
    }

    @Test
    void smithingToNetheriteKeepsTheUuid() {
        Player steve = wearing("Steve", "diamond_backpack");
        BackpackData data = worn(steve);
        steve.openSmithingTable(null, true);
        // Smithing raw slots: 0 template, 1 base, 2 addition, 3 result.
        lay(steve, SMITHING_HOTBAR, new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE), 0);
        lay(steve, SMITHING_HOTBAR, api.getEquippedItem(steve, "back", 0), 1);
        lay(steve, SMITHING_HOTBAR, new ItemStack(Material.NETHERITE_INGOT), 2);
        ItemStack netherite = take(steve, 3);
        assertEquals(data, dataOf(netherite));
        assertEquals("netherite_backpack", data.getType());
        // The netherite tier has 108 storage slots.
        assertEquals(108, BackpackData.fromBase64(data.getItemsBase64()).length);
    }

    /**
     * The player's own grid has four cells. Copper around a backpack there starts the copper
     * recipe's rows, and the matcher must not read past the fourth cell.
     */
    @Test
    void aBackpackInThePlayersOwnTwoByTwoGridRaisesNoError() {
        // Collects every SEVERE record sent to the server logger while the grid is used.
        List<LogRecord> errors = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) errors.add(record);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        Bukkit.getLogger().addHandler(handler);
        Player steve = wearing("Steve", "leather_backpack");
        // In the own grid, raw 0 is the result and 1-4 are the cells, so the backpack goes in the
        // top right and copper in the other three.
        lay(steve, OWN_HOTBAR, api.getEquippedItem(steve, "back", 0), 2);
        lay(steve, OWN_HOTBAR, new ItemStack(Material.COPPER_INGOT, 3), 1, 3, 4);
        take(steve, 0);
        // Removed before the assertion, so the handler never stays on the shared logger.
        Bukkit.getLogger().removeHandler(handler);
        assertEquals(List.of(), errors);
    }

    /** The plug-in's own matcher tries every placement, so a two-row recipe also works in the bottom rows. */
    @Test
    void aShapedRecipeMatchesShiftedInTheGrid() throws Exception {
        // Reads the bundled backpacks.yml and first confirms that the copper recipe text is
        // exactly as expected, so the replace below cannot silently miss.
        String shipped = new String(getClass().getResourceAsStream("/backpacks.yml").readAllBytes(), StandardCharsets.UTF_8);
        String copper = "shape: [\"III\", \"IBI\", \"III\"]\n        ingredients: {I: COPPER_INGOT";
        assertTrue(shipped.contains(copper));
        // Replaces the top row of the copper recipe with underscores, leaving two rows, and
        // restart makes the plugin load the edited file.
        write("plugins/ProbablyBackpacks/backpacks.yml", shipped.replace(copper, "shape: [\"___\", \"IBI\", \"III\"]\n        ingredients: {I: COPPER_INGOT"));
        restart();
        Player steve = wearing("Steve", "leather_backpack");
        BackpackData data = worn(steve);
        steve.openWorkbench(null, true);
        // The two rows are laid in the grid's top two rows, with the backpack at raw 2, one row
        // higher than in the edited shape.
        lay(steve, WORKBENCH_HOTBAR, api.getEquippedItem(steve, "back", 0), 2);
        lay(steve, WORKBENCH_HOTBAR, new ItemStack(Material.COPPER_INGOT, 5), 1, 3, 4, 5, 6);
        assertEquals(data, dataOf(take(steve, 0)));
    }
}
