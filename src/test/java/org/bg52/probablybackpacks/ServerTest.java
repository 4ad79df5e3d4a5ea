package org.bg52.probablybackpacks;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a temporary folder with CuriosPaper's replacement and this
 * plug-in enabled, as a server would, and gives the tests a few shortcuts.
 */
public abstract class ServerTest {
    @TempDir
    protected File dir;
    protected StandInServer host;
    protected ProbablyBackpacks plugin;
    protected CuriosPaperAPI api;

    @BeforeEach
    void startServer() throws Exception {
        boot();
    }

    @AfterEach
    void stopServer() {
        host.stop();
    }

    protected void boot() throws Exception {
        host = new StandInServer(dir);
        host.start();
        plugin = (ProbablyBackpacks) host.load(getClass().getClassLoader());
        api = CuriosPaper.getInstance().getCuriosPaperAPI();
    }

    protected void restart() throws Exception {
        host.stop();
        boot();
    }

    /** Writes a file under the server folder before the next start, e.g. a changed setting. */
    protected void write(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    protected ItemStack item(String id) {
        return api.createItemStack(id);
    }

    /** A player wearing a new backpack of this type, its data created as opening it would. */
    protected Player wearing(String name, String backpackId) {
        return wearing(name, backpackId, null);
    }

    /** The same with a colour tag on the item, as a dyed mob drop carries; opening moves it into the data. */
    protected Player wearing(String name, String backpackId, String color) {
        Player player = host.join(name);
        ItemStack backpack = item(backpackId);
        if (color != null) {
            ItemMeta meta = backpack.getItemMeta();
            meta.getPersistentDataContainer().set(plugin.getBackpackManager().getColorKey(), PersistentDataType.STRING, color);
            backpack.setItemMeta(meta);
        }
        api.equipItem(player, "back", 0, backpack);
        plugin.getBackpackManager().updateBackpackItem(backpack, backpackId, null);
        Bukkit.dispatchCommand(player, "bp");
        player.closeInventory();
        host.tick(2);
        return player;
    }

    protected BackpackData dataOf(ItemStack backpack) {
        String uuid = backpack.getItemMeta().getPersistentDataContainer()
                .get(plugin.getBackpackManager().getBackpackUuidKey(), PersistentDataType.STRING);
        return plugin.getBackpackManager().getBackpackData(uuid);
    }

    protected BackpackData worn(Player player) {
        return dataOf(api.getEquippedItem(player, "back", 0));
    }

    /** Puts upgrades into the worn backpack's data directly, as the upgrade slots store them. */
    protected void install(Player player, String... upgradeIds) {
        ItemStack[] upgrades = new ItemStack[upgradeIds.length];
        for (int i = 0; i < upgradeIds.length; i++) upgrades[i] = item(upgradeIds[i]);
        worn(player).setUpgradesBase64(BackpackData.toBase64(upgrades));
        plugin.getBackpackManager().updatePlayerAbilities(player);
    }

    /** The worn backpack's stored items. */
    protected ItemStack[] stored(Player player) {
        return BackpackData.fromBase64(worn(player).getItemsBase64());
    }

    /** Stores these items in the worn backpack's first slots, its other slots empty. */
    protected void store(Player player, ItemStack... items) {
        BackpackData data = worn(player);
        data.setItemsBase64(BackpackData.toBase64(Arrays.copyOf(items, plugin.getBackpackManager().getBackpackSlots(data.getType()))));
    }
}
