package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.util.VersionUtil;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for backpack GUI closes when compacting upgrade is installed.
 * Automatically converts items (e.g., 9 coal -> 1 coal block) on close.
 */
public class CompactingUpgradeListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public CompactingUpgradeListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    // Compression rules
    private static final Map<Material, Material> compressionMap = new HashMap<>();

    static {
        initializeCompressionMap();
    }

    /**
     * An entry is added only when both names resolve to materials on the running server, so a
     * missing material is skipped.
     */
    private static void addSafeEntry(String inputName, String outputName) {
        Material input = VersionUtil.getMaterial(inputName);
        Material output = VersionUtil.getMaterial(outputName);
        if (input != null && output != null) {
            compressionMap.put(input, output);
        }
    }

    /**
     * Every rule is nine inputs to one output. The map is a HashMap, so the order materials are
     * processed in is unspecified. No output is also an input, so compaction never chains.
     */
    private static void initializeCompressionMap() {
        compressionMap.put(Material.COAL, Material.COAL_BLOCK);
        compressionMap.put(Material.IRON_INGOT, Material.IRON_BLOCK);
        compressionMap.put(Material.GOLD_INGOT, Material.GOLD_BLOCK);
        compressionMap.put(Material.DIAMOND, Material.DIAMOND_BLOCK);
        compressionMap.put(Material.REDSTONE, Material.REDSTONE_BLOCK);
        compressionMap.put(Material.LAPIS_LAZULI, Material.LAPIS_BLOCK);
        compressionMap.put(Material.EMERALD, Material.EMERALD_BLOCK);
        
        // Materials that may not exist on older server versions
        addSafeEntry("NETHERITE_INGOT", "NETHERITE_BLOCK");
        addSafeEntry("RAW_IRON", "RAW_IRON_BLOCK");
        addSafeEntry("RAW_COPPER", "RAW_COPPER_BLOCK");
        addSafeEntry("COPPER_INGOT", "COPPER_BLOCK");
        addSafeEntry("RAW_GOLD", "RAW_GOLD_BLOCK");
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();

        // Check if it's a backpack GUI
        if (inventory.getType() != InventoryType.CHEST) return;

        // Use holder check instead of title check
        InventoryHolder rawHolder = null;
        // Any exception from getHolder is treated as a non-backpack inventory.
        try {
            rawHolder = inventory.getHolder();
        } catch (Exception ignored) {}

        if (!(rawHolder instanceof BackpackGuiManager.BackpackHolder)) return;

        BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) rawHolder;
        // Compaction works on the saved Base64 contents, not on the slots of the inventory being
        // closed.
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null) return;

        // Check if backpack has compacting upgrade
        if (!hasCompactingUpgrade(data, curiosApi)) return;

        // Compact the stored backpack items and save them
        compactItems(data, backpackManager);
    }
    
    /**
     * For each material, all stacks are totalled and cleared, then blocks and the remainder are
     * added back. For example, 20 coal over two stacks becomes 2 coal blocks plus 2 coal. A total
     * under 9 is left untouched, and so is a material whose blocks and remainder don't both fit.
     * Items can end up in different slots than before.
     */
    public static void compactItems(BackpackData data, BackpackManager backpackManager) {
        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        boolean changed = false;
        
        for (Map.Entry<Material, Material> entry : compressionMap.entrySet()) {
            Material input = entry.getKey();
            Material output = entry.getValue();
            
            int totalCount = 0;
            for (ItemStack item : items) {
                if (item != null && item.getType() == input) {
                    totalCount += item.getAmount();
                }
            }
            
            if (totalCount >= 9) {
                int blocks = totalCount / 9;
                int remainder = totalCount % 9;
                String before = BackpackData.toBase64(items);
                
                // Clear input
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && items[i].getType() == input) {
                        items[i] = null;
                        changed = true;
                    }
                }
                
                // Add output
                int left = addItems(items, output, blocks);
                
                // Add remainder
                if (remainder > 0) {
                    left += addItems(items, input, remainder);
                }
                // What doesn't fit would be lost, so this material stays as it was
                if (left > 0) {
                    items = BackpackData.fromBase64(before);
                }
            }
        }
        
        // changed is set whenever an input was cleared. Contents are encoded and saved once, after
        // all materials are done.
        if (changed) {
            data.setItemsBase64(BackpackData.toBase64(items));
            backpackManager.saveBackpacks();
        }
    }

    /**
     * Tops up existing stacks of the material to its max stack size before using null or AIR
     * slots. For example, 70 blocks with a max of 64 and no partial stacks become stacks of 64 and
     * 6. Returns the amount that found no room.
     */
    private static int addItems(ItemStack[] items, Material material, int amount) {
        int maxStack = material.getMaxStackSize();
        // First try existing stacks
        for (int i = 0; i < items.length && amount > 0; i++) {
            if (items[i] != null && items[i].getType() == material) {
                int space = maxStack - items[i].getAmount();
                if (space > 0) {
                    int toAdd = Math.min(space, amount);
                    items[i].setAmount(items[i].getAmount() + toAdd);
                    amount -= toAdd;
                }
            }
        }
        
        // Then empty slots
        for (int i = 0; i < items.length && amount > 0; i++) {
            if (items[i] == null || items[i].getType() == Material.AIR) {
                int toAdd = Math.min(maxStack, amount);
                items[i] = new ItemStack(material, toAdd);
                amount -= toAdd;
            }
        }
        return amount;
    }

    /**
     * Check if a backpack has the compacting upgrade installed
     */
    public static boolean hasCompactingUpgrade(BackpackData data, CuriosPaperAPI curiosApi) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null) return false;
        for (ItemStack upg : upgrades) {
            if (upg != null && upg.getType() != Material.AIR && upg.hasItemMeta()) {
                PersistentDataContainer pdc = upg.getItemMeta().getPersistentDataContainer();
                String id = pdc.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
                if ("compacting_upgrade".equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
