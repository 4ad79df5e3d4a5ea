/*
 * Drives the worn-backpack hotkey by firing PlayerToggleSneakEvent directly. It covers SINGLE, the
 * default DOUBLE and HOLD. configure rewrites the slot and sneak_type lines of the config.yml in
 * the data folder and restarts the server. press sets the player's sneaking state before firing
 * each event. backpackOpen reports whether the top inventory belongs to a BackpackHolder.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.junit.jupiter.api.Test;

/** Sneaking with the configured hotbar slot selected opens the worn backpack. */
class HotkeyTest extends ServerTest {

    @Test
    void changedSlotAndSingleSneakFromConfigOpenTheBackpack() throws Exception {
        // Config slots appear to count from 1 while setHeldItemSlot counts from 0. So "slot: 3" is
        // held index 2, and the default "slot: 9" is index 8.
        configure("slot: 3", "sneak_type: SINGLE");
        Player steve = host.join("Steve");
        api.equipItem(steve, "back", 0, item("leather_backpack"));

        steve.getInventory().setHeldItemSlot(8);
        sneak(steve);
        assertFalse(backpackOpen(steve), "the default slot no longer opens it");
        steve.getInventory().setHeldItemSlot(2);
        sneak(steve);
        assertTrue(backpackOpen(steve));
    }

    @Test
    void doubleSneakByDefaultOpensOnTheSecondSneak() {
        Player steve = host.join("Steve");
        api.equipItem(steve, "back", 0, item("leather_backpack"));
        steve.getInventory().setHeldItemSlot(8);
        sneak(steve);
        // Under DOUBLE a single press-and-release must not open it; only the second sneak does.
        assertFalse(backpackOpen(steve));
        sneak(steve);
        assertTrue(backpackOpen(steve));
    }

    /** HOLD opens after hold_seconds (2 by default) of sneaking; a release cancels the wait. */
    @Test
    void holdOpensAfterTheHoldTimeAndAReleaseStartsAgain() throws Exception {
        configure("slot: 9", "sneak_type: HOLD");
        Player steve = host.join("Steve");
        api.equipItem(steve, "back", 0, item("leather_backpack"));
        steve.getInventory().setHeldItemSlot(8);
        press(steve, true);
        // Sneaks for 20 ticks, then releases. The wait for the later press must restart from zero
        // instead of counting these ticks.
        host.tick(20);
        press(steve, false);
        press(steve, true);
        // 39 ticks after the second press is one short of the 40 the hold needs, so the next
        // single tick is what opens the backpack.
        host.tick(39);
        assertFalse(backpackOpen(steve), "the first hold was cancelled");
        host.tick(1);
        assertTrue(backpackOpen(steve));
    }

    /** Changes the hotkey lines of the shipped config.yml and restarts. */
    private void configure(String slot, String sneakType) throws Exception {
        File config = new File(plugin.getDataFolder(), "config.yml");
        // Reads the copy written to the data folder on the first start. Since this is a
        // String.replace, a line that is not present is left as it is.
        write("plugins/ProbablyBackpacks/config.yml", Files.readString(config.toPath())
                .replace("slot: 9", slot).replace("sneak_type: DOUBLE", sneakType));
        restart();
    }

    /** Presses and releases sneak, firing the events as the server would. */
    private void sneak(Player player) {
        press(player, true);
        press(player, false);
    }

    private void press(Player player, boolean sneaking) {
        // Sets the state before the event, so listeners that read isSneaking see the same value
        // the event carries.
        player.setSneaking(sneaking);
        Bukkit.getPluginManager().callEvent(new PlayerToggleSneakEvent(player, sneaking));
    }

    private boolean backpackOpen(Player player) {
        return player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackGuiManager.BackpackHolder;
    }
}
