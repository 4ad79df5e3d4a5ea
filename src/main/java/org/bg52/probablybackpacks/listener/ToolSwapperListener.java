/*
 * Moves a suitable tool into the main hand when a player starts hitting a block or damages an
 * entity, provided a carried backpack has the tool_swapper upgrade. A static table, built once
 * from material names, maps block materials to a tool category; a left-clicked block is looked up
 * there, while any damage dealt by a player asks for a sword. The swap first selects the
 * highest-tier tool of that category found in the hotbar; failing that, it takes the highest-tier
 * one from the backpack's serialized items, trades it with the hand item and saves the backpacks.
 */
package org.bg52.probablybackpacks.listener;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles the Tool Swapper Upgrade — when a player breaks a block or
 * attacks, the listener checks if the correct specialized tool is in
 * the backpack but not in hand. If so, it swaps the best matching
 * tool from the backpack into the hand slot, placing the previous
 * tool into the backpack.
 */
public class ToolSwapperListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    // Tool categories, matched by material name suffix
    private enum ToolType {
        /**
         * The constant names double as material suffixes: a tool belongs to a category when its
         * material name ends with an underscore plus the constant, so DIAMOND_PICKAXE counts as
         * PICKAXE but not as AXE.
         */
        PICKAXE, AXE, SHOVEL, SWORD
    }

    /**
     * LinkedHashMap keeps the insertion order of the static block, which is the order
     * getIdealToolType checks, so a block matching several sets goes to the earliest one.
     * SANDSTONE contains both STONE and SAND and lands in PICKAXE; the shovel rule also excludes
     * names containing STONE.
     */
    private static final Map<ToolType, Set<Material>> TOOL_BLOCKS = new LinkedHashMap<>();

    static {
        // Lookup order: sword, pickaxe, axe, shovel; the first matching set wins
        Set<Material> swordBlocks = EnumSet.noneOf(Material.class);
        // Each set is built by scanning all Material constants and keeping only blocks whose names
        // match, so membership follows the Material enum of the running server rather than a fixed
        // list.
        for (Material m : Material.values()) {
            String name = m.name();
            if (m.isBlock() && (name.equals("COBWEB") || name.equals("BAMBOO")
                    || name.equals("BAMBOO_SAPLING"))) {
                swordBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.SWORD, swordBlocks);

        Set<Material> pickaxeBlocks = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            String name = m.name();
            // Substring tests catch whole families, e.g. STONE matches COBBLESTONE and
            // REDSTONE_ORE. Since && binds tighter than ||, each exclusion such as
            // !name.contains("POWDER") limits only the test directly before it.
            if (m.isBlock() && (name.contains("STONE")
                    || name.contains("ORE")
                    || name.contains("BRICK")
                    || name.contains("CONCRETE") && !name.contains("POWDER")
                    || name.contains("TERRACOTTA")
                    || name.contains("OBSIDIAN")
                    || name.contains("IRON_BLOCK")
                    || name.contains("GOLD_BLOCK")
                    || name.contains("DIAMOND_BLOCK")
                    || name.contains("EMERALD_BLOCK")
                    || name.contains("NETHERITE_BLOCK")
                    || name.contains("COPPER")
                    || name.contains("DEEPSLATE")
                    || name.contains("BASALT")
                    || name.contains("BLACKSTONE")
                    || name.contains("NETHER_BRICK")
                    || name.contains("SANDSTONE")
                    || name.contains("PRISMARINE")
                    || name.contains("PURPUR")
                    || name.contains("END_STONE")
                    || name.contains("QUARTZ")
                    || name.contains("DRIPSTONE")
                    || name.contains("CALCITE")
                    || name.contains("TUFF")
                    || name.contains("AMETHYST")
                    || name.contains("LANTERN") && !name.equals("JACK_O_LANTERN")
                    || name.contains("RAIL")
                    || name.contains("ANVIL")
                    || name.contains("CAULDRON")
                    || name.contains("HOPPER")
                    || name.equals("ICE")
                    || name.equals("PACKED_ICE")
                    || name.equals("BLUE_ICE")
                    || name.equals("SPAWNER")
                    || name.equals("CHAIN")
                    || name.equals("BREWING_STAND")
                    || name.equals("DISPENSER")
                    || name.equals("DROPPER")
                    || name.equals("FURNACE")
                    || name.equals("BLAST_FURNACE")
                    || name.equals("SMOKER"))) {
                pickaxeBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.PICKAXE, pickaxeBlocks);

        Set<Material> axeBlocks = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            String name = m.name();
            // FENCE and DOOR drop names containing IRON and CHEST drops names containing ENDER, so
            // IRON_DOOR, for example, fails this test.
            if (m.isBlock() && (name.contains("WOOD")
                    || name.contains("LOG")
                    || name.contains("PLANKS")
                    || name.contains("FENCE") && !name.contains("IRON")
                    || name.contains("DOOR") && !name.contains("IRON")
                    || name.contains("SIGN")
                    || name.contains("CHEST") && !name.contains("ENDER")
                    || name.contains("BOOKSHELF")
                    || name.contains("BARREL")
                    || name.contains("CRAFTING_TABLE")
                    || name.contains("JUKEBOX")
                    || name.contains("NOTE_BLOCK")
                    || name.contains("MUSHROOM_BLOCK")
                    || name.contains("STEM")
                    || name.contains("HYPHAE")
                    || name.equals("LADDER")
                    || name.equals("COMPOSTER")
                    || name.equals("LECTERN")
                    || name.equals("LOOM")
                    || name.equals("BEEHIVE")
                    || name.equals("BEE_NEST")
                    || name.equals("PUMPKIN")
                    || name.equals("CARVED_PUMPKIN")
                    || name.equals("JACK_O_LANTERN")
                    || name.equals("MELON"))) {
                axeBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.AXE, axeBlocks);

        Set<Material> shovelBlocks = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            String name = m.name();
            // Mostly exact names; SAND excludes any name containing STONE, and CONCRETE_POWDER
            // takes the powder blocks that the pickaxe set's CONCRETE rule leaves out.
            if (m.isBlock() && (name.equals("DIRT")
                    || name.equals("GRASS_BLOCK")
                    || name.equals("SHORT_GRASS")
                    || name.contains("SAND") && !name.contains("STONE")
                    || name.equals("GRAVEL")
                    || name.equals("CLAY")
                    || name.equals("SOUL_SAND")
                    || name.equals("SOUL_SOIL")
                    || name.equals("SNOW")
                    || name.equals("SNOW_BLOCK")
                    || name.contains("CONCRETE_POWDER")
                    || name.equals("FARMLAND")
                    || name.equals("DIRT_PATH")
                    || name.equals("COARSE_DIRT")
                    || name.equals("PODZOL")
                    || name.equals("MYCELIUM")
                    || name.equals("ROOTED_DIRT")
                    || name.equals("MUD")
                    || name.equals("MUDDY_MANGROVE_ROOTS"))) {
                shovelBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.SHOVEL, shovelBlocks);
    }

    public ToolSwapperListener(ProbablyBackpacks plugin, BackpackManager backpackManager,
                                CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    /** Check when the player is about to break a block. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // LEFT_CLICK_BLOCK fires when the player starts hitting a block, so the tool is in hand
        // for the breaking that follows; a block in no set gives null and nothing changes.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }

        Player player = event.getPlayer();
        ToolType idealType = getIdealToolType(block.getType());
        if (idealType == null) {
            return;
        }

        attemptToolSwap(player, idealType);
    }

    /** Check when the player is attacking an entity. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getDamager();
        // Any damage dealt directly by a player asks for a sword, whatever the target is.
        attemptToolSwap(player, ToolType.SWORD);
    }

    /**
     * Checks run in a fixed order: a backpack with the upgrade must exist, a hand tool of the
     * right category ends the work, and the hotbar is tried before the backpack so no items move
     * when a suitable tool is already carried.
     */
    private void attemptToolSwap(Player player, ToolType idealType) {
        // Find the Tool Swapper upgrade
        BackpackData bpData = findBackpackWithToolSwapper(player);
        if (bpData == null) {
            return;
        }

        ItemStack currentHand = player.getInventory().getItemInMainHand();

        // Already holding the right tool?
        if (isToolOfType(currentHand, idealType)) {
            return;
        }

        // Search hotbar for a better tool
        int bestHotbarSlot = findBestToolInHotbar(player, idealType);
        if (bestHotbarSlot >= 0) {
            // Only the selected hotbar slot changes; no items move and the backpack is untouched.
            player.getInventory().setHeldItemSlot(bestHotbarSlot);
            return;
        }

        // A backpack in the hand would be stored inside a backpack, perhaps inside itself
        if (backpackManager.isBackpack(currentHand)) {
            return;
        }

        // Search backpack for an ideal tool
        ItemStack[] items = BackpackData.fromBase64(bpData.getItemsBase64());
        int bestBackpackIndex = -1;
        // Starting at -1 with a strict greater-than means a tool whose name has none of the known
        // material prefixes, and so tier -1, is never picked, and among equal tiers the lowest
        // index wins.
        int bestTier = -1;

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && isToolOfType(items[i], idealType)) {
                int tier = getToolTier(items[i]);
                if (tier > bestTier) {
                    bestTier = tier;
                    bestBackpackIndex = i;
                }
            }
        }

        if (bestBackpackIndex < 0) {
            return;
        }

        // Swap: backpack tool → hand, old hand tool → backpack
        ItemStack backpackTool = items[bestBackpackIndex].clone();
        // The old hand item, anything but a backpack, takes the vacated backpack slot, and an
        // empty hand leaves it null. Exactly one item moves each way.
        items[bestBackpackIndex] = (currentHand != null && currentHand.getType() != Material.AIR)
                ? currentHand.clone() : null;

        // Update hand
        player.getInventory().setItemInMainHand(backpackTool);

        // Save updated backpack
        bpData.setItemsBase64(BackpackData.toBase64(items));
        // The swapped array is re-encoded to Base64 into the data before saving, because items was
        // decoded from the stored string.
        backpackManager.saveBackpacks();

        player.sendMessage("§6Tool swapped: §e" + formatToolName(backpackTool.getType().name()));
    }

    /**
     * Checks the curios back slot first, then the inventory in slot order, and returns the first
     * backpack whose stored data carries the upgrade.
     */
    private BackpackData findBackpackWithToolSwapper(Player player) {
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (backpackManager.isBackpack(backItem)) {
            String uuid = getBackpackUuid(backItem);
            if (uuid != null) {
                BackpackData data = backpackManager.getBackpackData(uuid);
                if (data != null && hasToolSwapperUpgrade(data)) {
                    return data;
                }
            }
        }

        for (ItemStack item : player.getInventory().getContents()) {
            if (backpackManager.isBackpack(item)) {
                String uuid = getBackpackUuid(item);
                if (uuid != null) {
                    BackpackData data = backpackManager.getBackpackData(uuid);
                    if (data != null && hasToolSwapperUpgrade(data)) {
                        return data;
                    }
                }
            }
        }

        return null;
    }

    /**
     * False when there is no upgrade array or no curios id key; otherwise true on the first
     * upgrade whose persistent id string is tool_swapper.
     */
    private boolean hasToolSwapperUpgrade(BackpackData data) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null) {
            return false;
        }
        NamespacedKey idKey = curiosApi.getItemIdKey();
        if (idKey == null) {
            return false;
        }
        for (ItemStack upg : upgrades) {
            if (upg == null || upg.hasItemMeta() == false) {
                continue;
            }
            String id = upg.getItemMeta().getPersistentDataContainer()
                    .get(idKey, PersistentDataType.STRING);
            if ("tool_swapper".equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: OAK_LOG is in neither the sword nor the pickaxe set but contains LOG, so it maps to
     * AXE; GRAVEL matches only the shovel set.
     */
    private ToolType getIdealToolType(Material blockMat) {
        for (Map.Entry<ToolType, Set<Material>> entry : TOOL_BLOCKS.entrySet()) {
            if (entry.getValue().contains(blockMat)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private int findBestToolInHotbar(Player player, ToolType type) {
        int bestSlot = -1;
        int bestTier = -1;
        // Slots 0 to 8 are the hotbar, the range setHeldItemSlot takes.
        for (int i = 0; i < 9; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && isToolOfType(item, type)) {
                int tier = getToolTier(item);
                if (tier > bestTier) {
                    bestTier = tier;
                    bestSlot = i;
                }
            }
        }
        return bestSlot;
    }

    private boolean isToolOfType(ItemStack item, ToolType type) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String name = item.getType().name();
        return name.endsWith("_" + type.name());
    }

    /**
     * Material prefixes give bases 100 apart, netherite 500 down to wooden 0, with golden above
     * stone, and every enchantment level is added, so a DIAMOND_PICKAXE with levels 5 and 3 scores
     * 408, still below a plain netherite one at 500. Unknown prefixes stay at -1 and get no bonus.
     */
    private int getToolTier(ItemStack item) {
        String name = item.getType().name();
        int tier = -1;
        if (name.startsWith("NETHERITE_")) tier = 500;
        else if (name.startsWith("DIAMOND_")) tier = 400;
        else if (name.startsWith("IRON_")) tier = 300;
        else if (name.startsWith("GOLDEN_")) tier = 200;
        else if (name.startsWith("STONE_")) tier = 100;
        else if (name.startsWith("WOODEN_")) tier = 0;

        // Bonus for enchantments
        if (tier >= 0 && item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            for (int level : item.getItemMeta().getEnchants().values()) {
                tier += level;
            }
        }
        return tier;
    }

    /**
     * Turns a material name into message text, e.g. DIAMOND_PICKAXE becomes diamond pickaxe.
     */
    private String formatToolName(String materialName) {
        return materialName.toLowerCase().replace('_', ' ');
    }

    /**
     * Reads the uuid string linking a backpack item to its stored data; null when there is no
     * item, no meta or no entry.
     */
    private String getBackpackUuid(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer()
                    .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        }
        return null;
    }
}
