package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Backpacks kept in CuriosPaper's SQLite storage or the YAML file, and evicted after a quit. */
class StorageTest extends ServerTest {
    private static final ItemStack COBBLE = new ItemStack(Material.COBBLESTONE, 10);

    /** The player wears a new backpack and puts COBBLE into its first slot on the screen; gives its UUID. */
    private String fill(String name) {
        Player player = wearing(name, "leather_backpack");
        player.getInventory().setItem(0, COBBLE);
        Bukkit.dispatchCommand(player, "bp");
        host.click(player, 81, ClickType.LEFT);
        host.click(player, 0, ClickType.LEFT);
        player.closeInventory();
        return worn(player).getUuid().toString();
    }

    private ItemStack firstItem(String uuid) {
        return BackpackData.fromBase64(plugin.getBackpackManager().getBackpackData(uuid).getItemsBase64())[0];
    }

    private File legacyFile() {
        return new File(plugin.getDataFolder(), "backpack_data.yml");
    }

    @Test
    void aLegacyYamlFileIsMigratedOnceIntoStorage() throws Exception {
        String uuid = UUID.randomUUID().toString();
        write("plugins/ProbablyBackpacks/backpack_data.yml", "backpacks:\n  " + uuid + ":\n    type: iron_backpack\n"
                + "    inventory: " + BackpackData.toBase64(new ItemStack[] {COBBLE}) + "\n");
        restart();
        assertFalse(legacyFile().exists());
        assertTrue(new File(plugin.getDataFolder(), "backpack_data.yml.migrated").exists());
        restart();
        assertEquals("iron_backpack", plugin.getBackpackManager().getBackpackData(uuid).getType());
        assertEquals(COBBLE, firstItem(uuid));
    }

    /** The file holds every backpack, so a quit owner's backpack must stay in memory to be written again. */
    @Test
    void withStorageOffTheYamlFileIsWrittenAndReadBack() throws Exception {
        write("plugins/CuriosPaper/config.yml", "storage:\n  enabled: false\n");
        restart();
        assertNull(api.getStorageAPI());
        String uuid = fill("Steve");
        host.quit(Bukkit.getPlayerExact("Steve"));
        host.tick(100);
        restart();
        assertTrue(legacyFile().exists());
        assertEquals(COBBLE, firstItem(uuid));
    }

    /** Opening a backpack that has left memory reads its record from storage, not an empty one. */
    @Test
    void aBackpackThatLeftMemoryOpensWithItsContents() {
        fill("Steve");
        Player steve = Bukkit.getPlayerExact("Steve");
        ItemStack backpack = api.getEquippedItem(steve, "back", 0);
        api.equipItem(steve, "back", 0, null);
        host.quit(host.join("Alex"));
        host.tick(100);
        steve.getInventory().setItem(0, backpack);
        host.click(steve, 32, ClickType.RIGHT);
        host.tick(1);
        assertEquals(COBBLE, steve.getOpenInventory().getTopInventory().getItem(0));
    }

    /**
     * Storage that can be neither read nor written stops the plug-in's start, and a legacy file
     * whose migration failed is kept for the next start.
     */
    @Test
    void aDamagedStorageStopsTheStartAndKeepsTheLegacyFiles() throws Exception {
        write("plugins/CuriosPaper/storage.db", "not a database");
        restart();
        assertFalse(plugin.isEnabled());
        write("plugins/ProbablyBackpacks/workstations.yml", "backpacks:\n  " + UUID.randomUUID() + ": 0\n");
        restart();
        assertFalse(plugin.isEnabled());
        assertTrue(new File(plugin.getDataFolder(), "workstations.yml").exists());
        write("plugins/ProbablyBackpacks/backpack_data.yml", "backpacks:\n  " + UUID.randomUUID() + ":\n    type: iron_backpack\n");
        restart();
        assertTrue(legacyFile().exists());
    }

    /** 100 ticks after a quit, backpacks no online player carries leave memory and load again from SQLite. */
    @Test
    void backpacksLeaveMemoryAfterTheirOwnerQuits() {
        BackpackManager manager = plugin.getBackpackManager();
        String steves = fill("Steve");
        String alexs = fill("Alex");
        BackpackData steve = manager.getBackpackData(steves), alex = manager.getBackpackData(alexs);
        host.quit(Bukkit.getPlayerExact("Steve"));
        host.tick(99);
        assertSame(steve, manager.getBackpackData(steves));
        host.tick(1);
        assertNotSame(steve, manager.getBackpackData(steves));
        assertEquals(COBBLE, firstItem(steves));
        assertSame(alex, manager.getBackpackData(alexs));
        assertTrue(new File(dir, "plugins/CuriosPaper/storage.db").exists());
    }
}
