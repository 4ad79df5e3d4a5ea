/*
 * Follows the server's start path. The plug-in must be enabled and have written its three config
 * files. Then /bp from a player with nothing on the back slot must answer with an error message.
 * Once a leather backpack is equipped, /bp must open a BackpackHolder screen.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The start command's path: the plug-in enables, and a player opens the worn backpack with /bp. */
class ServerStartTest extends ServerTest {

    @Test
    void bpOpensTheWornBackpackOrSaysNoneIsWorn() {
        assertTrue(plugin.isEnabled());
        for (String name : new String[] {"config.yml", "backpacks.yml", "upgrades.yml"}) {
            assertTrue(new File(plugin.getDataFolder(), name).exists(), name);
        }
        Player steve = host.join("Steve");
        Bukkit.dispatchCommand(steve, "bp");
        // The red colour code is part of the expected text, and this must be the player's first
        // message.
        assertEquals("§cYou are not wearing a backpack.", steve.getMessages().get(0));

        api.equipItem(steve, "back", 0, item("leather_backpack"));
        Bukkit.dispatchCommand(steve, "bp");
        assertInstanceOf(BackpackGuiManager.BackpackHolder.class, steve.getOpenInventory().getTopInventory().getHolder());
    }
}
