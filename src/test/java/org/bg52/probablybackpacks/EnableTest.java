/*
 * Checks what enabling the plug-in sets up. Every listed backpack and upgrade id must have at
 * least one recipe registered with CuriosPaper, and the netherite backpack's first recipe must be
 * smithing. The Geyser mappings and resource pack must be copied byte for byte into a
 * Geyser-Spigot folder once that folder exists.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bg52.curiospaper.data.RecipeData;
import org.junit.jupiter.api.Test;

/** What enabling registers with CuriosPaper and copies for Geyser. */
class EnableTest extends ServerTest {

    @Test
    void everyBackpackAndUpgradeIsRegisteredWithItsRecipe() {
        // Twenty-four ids: six backpack tiers, the upgrade base, four stack upgrades and the
        // remaining upgrades. The id is the assertion message, so a failure names the item that
        // has no recipe.
        for (String id : List.of("leather_backpack", "copper_backpack", "iron_backpack", "gold_backpack",
                "diamond_backpack", "netherite_backpack", "upgrade_base", "stack_upgrade_0", "stack_upgrade_1",
                "stack_upgrade_2", "stack_upgrade_3", "magnet_upgrade", "pickup_upgrade", "feeding_upgrade",
                "refill_upgrade", "compacting_upgrade", "jukebox_upgrade", "tool_swapper", "crafting_upgrade",
                "anvil_upgrade", "smithing_upgrade", "furnace_upgrade", "blast_furnace_upgrade", "smoker_upgrade")) {
            assertFalse(api.getItemData(id).getRecipes().isEmpty(), id);
        }
        RecipeData netherite = api.getItemData("netherite_backpack").getRecipes().get(0);
        assertEquals(RecipeData.RecipeType.SMITHING, netherite.getType());
        assertEquals("diamond_backpack", netherite.getBaseItem());
    }

    @Test
    void geyserFilesGoIntoAGeyserFolderOnlyWhenOneExists() throws Exception {
        File plugins = new File(dir, "plugins");
        File mappings = new File(plugin.getDataFolder(), "geyser/ProbablyBackpacks_mappings.json");
        File pack = new File(plugin.getDataFolder(), "geyser/ProbablyBackpack_Geyser.zip");
        // On the first start the plugins folder holds only these two folders, so no Geyser-Spigot
        // folder exists and nothing was copied into one.
        assertEquals(List.of("CuriosPaper", "ProbablyBackpacks"), List.of(plugins.list()).stream().sorted().toList());

        new File(plugins, "Geyser-Spigot").mkdirs();
        // The folder exists only from now on, so the copy can only happen on this second start.
        restart();
        assertArrayEquals(Files.readAllBytes(mappings.toPath()),
                Files.readAllBytes(new File(plugins, "Geyser-Spigot/custom_mappings/ProbablyBackpacks_mappings.json").toPath()));
        assertArrayEquals(Files.readAllBytes(pack.toPath()),
                Files.readAllBytes(new File(plugins, "Geyser-Spigot/packs/ProbablyBackpack_Geyser.zip").toPath()));
        // Rules out a pass where both compared files are empty.
        assertFalse(mappings.length() == 0 || pack.length() == 0);
    }
}
