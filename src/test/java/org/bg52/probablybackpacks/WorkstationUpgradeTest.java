/*
 * Checks that each workstation upgrade opens its station when right-clicked in the backpack's
 * upgrade row. openStation dispatches /bp, clicks raw slot 46 plus the upgrade's index, and waits
 * a tick, because the station opens only on the next tick. It also checks that a furnace keeps its
 * items between visits, and that an upgrade moved in during the same visit works at once.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Each workstation upgrade opens its station from the backpack screen. */
class WorkstationUpgradeTest extends ServerTest {

    /** Opens the backpack and right-clicks the upgrade in this upgrade slot; the station opens a tick later. */
    private Inventory openStation(Player player, int upgradeSlot) {
        Bukkit.dispatchCommand(player, "bp");
        // Upgrade slot index 0 is raw slot 46 of the backpack view, so the upgrade at index i sits
        // at raw slot 46 + i.
        host.click(player, 46 + upgradeSlot, ClickType.RIGHT);
        host.tick(1);
        return player.getOpenInventory().getTopInventory();
    }

    @Test
    void eachUpgradeOpensItsStationAndTheFurnaceKeepsItsContents() {
        Player steve = wearing("Steve", "netherite_backpack");
        install(steve, "crafting_upgrade", "anvil_upgrade", "smithing_upgrade", "furnace_upgrade",
                "blast_furnace_upgrade", "smoker_upgrade");
        InventoryType[] stations = {InventoryType.WORKBENCH, InventoryType.ANVIL, InventoryType.SMITHING,
                InventoryType.FURNACE, InventoryType.BLAST_FURNACE, InventoryType.SMOKER};
        for (int i = 0; i < stations.length; i++) {
            // The six upgrades were installed in the same order as this array, so index i opens
            // stations[i].
            assertEquals(stations[i], openStation(steve, i).getType());
        }

        // The furnace is at upgrade index 3. Cobblestone put into its first slot must still be
        // there after the screen closes and the station is opened again.
        openStation(steve, 3).setItem(0, new ItemStack(Material.COBBLESTONE, 8));
        steve.closeInventory();
        assertEquals(new ItemStack(Material.COBBLESTONE, 8), openStation(steve, 3).getItem(0));
    }

    /** An upgrade put into its slot opens its station at once; a non-station upgrade opens nothing. */
    @Test
    void anUpgradePutInOnThisVisitOpensItsStation() {
        Player steve = wearing("Steve", "netherite_backpack");
        steve.getInventory().setItem(0, item("crafting_upgrade"));
        steve.getInventory().setItem(1, item("magnet_upgrade"));
        Bukkit.dispatchCommand(steve, "bp");
        // Shift-clicks both items from the player's inventory into the backpack during this visit.
        // The crafting upgrade ends up in raw slot 46 and the magnet in raw slot 47.
        host.click(steve, 81, ClickType.SHIFT_LEFT);
        host.click(steve, 82, ClickType.SHIFT_LEFT);
        host.click(steve, 47, ClickType.RIGHT);
        host.tick(1);
        // Right-clicking the magnet upgrade leaves the backpack's chest screen open, since the
        // magnet has no station.
        assertEquals(InventoryType.CHEST, steve.getOpenInventory().getTopInventory().getType());
        host.click(steve, 47, ClickType.LEFT);
        // The right-click on the crafting upgrade is cancelled, and on the next tick the workbench
        // opens.
        assertTrue(host.click(steve, 46, ClickType.RIGHT).isCancelled());
        host.tick(1);
        assertEquals(InventoryType.WORKBENCH, steve.getOpenInventory().getTopInventory().getType());
    }
}
