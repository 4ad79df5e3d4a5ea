package org.bg52.probablybackpacks.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.WorkstationUpgradeManager.WorkstationType;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The backpack screen. Each page is a 54-slot chest: the top 45 slots show one page of the
 * stored items, the bottom row holds the page arrows (45 and 53) and up to 7 upgrade slots
 * (46..52). The data stays the truth: a page is read from it when shown and written back when the
 * screen closes, which also happens when another page or a workstation replaces it.
 */
public class BackpackGuiManager implements Listener {

    private static final int SIZE = 54;
    private static final int PAGE_SIZE = 45;
    private static final int PREV_SLOT = 45;
    private static final int NEXT_SLOT = 53;
    private static final int UPGRADE_SLOT = 46;
    private static final int MAX_UPGRADE_SLOTS = 7;
    private static final List<String> STATIONS = Arrays.asList("crafting_upgrade", "anvil_upgrade",
            "smithing_upgrade", "furnace_upgrade", "blast_furnace_upgrade", "smoker_upgrade");

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final BlacklistManager blacklistManager;
    private final WorkstationUpgradeManager workstationManager;
    private final ItemStack filler = named(Material.GRAY_STAINED_GLASS_PANE, " ");

    public BackpackGuiManager(ProbablyBackpacks plugin, BackpackManager backpackManager, BlacklistManager blacklistManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.blacklistManager = blacklistManager;
        // Needs the backpack manager's storage, so it is made here, after that manager exists.
        this.workstationManager = new WorkstationUpgradeManager(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Marks an inventory as a backpack screen and tells which backpack and page it shows.
     */
    public static class BackpackHolder implements InventoryHolder {
        public final UUID uuid;
        public final int page;
        private Inventory inventory;

        BackpackHolder(UUID uuid, int page) {
            this.uuid = uuid;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Stored stacks keep their real count as the amount. Above 64 the screen shows 64, with the
     * real count in the amount tag and an "Amount:" lore line; savePageToData undoes this.
     */
    public static ItemStack createVisualItem(ItemStack item, NamespacedKey amountKey) {
        if (item == null || item.getAmount() <= 64) return item;
        ItemStack visual = item.clone();
        ItemMeta meta = visual.getItemMeta();
        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, item.getAmount());
        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
        lore.removeIf(l -> l.startsWith("§eAmount:"));
        lore.add("§eAmount: " + item.getAmount());
        meta.setLore(lore);
        visual.setItemMeta(meta);
        visual.setAmount(64);
        return visual;
    }

    public void openBackpackFromCurios(Player player) {
        ItemStack worn = backpackManager.getCuriosAPI().getEquippedItem(player, "back", 0);
        if (backpackManager.isBackpack(worn)) {
            openBackpack(player, worn);
        } else {
            player.sendMessage("§cYou are not wearing a backpack.");
        }
    }

    public void openBackpack(Player player, ItemStack backpackItem) {
        // Gives a backpack without a UUID (mob drop, given item) its UUID and data
        backpackManager.processBackpackResult(backpackItem);
        BackpackData data = backpackManager.getBackpackData(uuidOf(backpackItem));
        if (data != null) openPage(player, data, 0);
    }

    /**
     * Opening closes the screen shown before, and its close event saves it. This page is filled
     * only afterwards, so it sees that save and whatever the close listeners did to the data.
     */
    private void openPage(Player player, BackpackData data, int page) {
        int pages = pageCount(data);
        BackpackHolder holder = new BackpackHolder(data.getUuid(), page);
        Inventory inv = Bukkit.createInventory(holder, SIZE, "§8Backpack (" + (page + 1) + "/" + pages + ")");
        holder.inventory = inv;
        player.openInventory(inv);

        backpackManager.loadPageFromData(inv, page, data);
        // Slots past the backpack's size are blocked and never saved
        for (int i = storageSlots(data, page); i < PAGE_SIZE; i++) inv.setItem(i, filler);
        ItemStack[] upgrades = data.getUpgradesAsItems();
        for (int i = 0; i < MAX_UPGRADE_SLOTS; i++) {
            if (i >= upgradeSlots(data)) inv.setItem(UPGRADE_SLOT + i, filler);
            else inv.setItem(UPGRADE_SLOT + i, i < upgrades.length ? upgrades[i] : null);
        }
        inv.setItem(PREV_SLOT, page > 0 ? named(Material.ARROW, "§ePrevious page") : filler);
        inv.setItem(NEXT_SLOT, page + 1 < pages ? named(Material.ARROW, "§eNext page") : filler);
        backpackManager.registerOpenInventory(data.getUuid(), inv);
    }

    /**
     * Writes the shown page and the upgrade slots back into the data. Upgrades stored beyond the
     * shown slots are kept. Taking out a stack upgrade lowers the stack limit, so what no longer
     * fits is unstacked.
     */
    private void save(Player player, Inventory inv, BackpackHolder holder) {
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null) return;
        backpackManager.savePageToData(inv, holder.page, data);
        ItemStack[] before = data.getUpgradesAsItems();
        ItemStack[] after = Arrays.copyOf(before, Math.max(before.length, upgradeSlots(data)));
        for (int i = 0; i < upgradeSlots(data); i++) after[i] = inv.getItem(UPGRADE_SLOT + i);
        data.setUpgradesBase64(BackpackData.toBase64(after));
        backpackManager.saveBackpacks();
        if (!stackUpgrades(after).containsAll(stackUpgrades(before))) backpackManager.unstackItems(data, player);
    }

    /**
     * LOW, so the page is saved before other close listeners (compacting) work on the data.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof BackpackHolder)) return;
        BackpackHolder holder = (BackpackHolder) event.getInventory().getHolder();
        backpackManager.unregisterOpenInventory(holder.uuid, event.getInventory());
        save((Player) event.getPlayer(), event.getInventory(), holder);
    }

    /**
     * Only the checks below are the plugin's; any click not cancelled is left to the server.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof BackpackHolder)) return;
        BackpackHolder holder = (BackpackHolder) event.getInventory().getHolder();
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null) return;
        Player player = (Player) event.getWhoClicked();
        Inventory top = event.getInventory();
        int raw = event.getRawSlot();
        ItemStack current = event.getCurrentItem();

        if (raw < 0 || raw >= SIZE) {
            // Only a shift-click from below moves items into the screen
            if (!event.isShiftClick() || isEmpty(current)) return;
            int freeUpgrade = freeSlot(top, UPGRADE_SLOT, UPGRADE_SLOT + upgradeSlots(data));
            if (backpackManager.isUpgradeItem(current) && freeUpgrade >= 0) {
                event.setCancelled(true);
                top.setItem(freeUpgrade, current);
                event.setCurrentItem(null);
            } else if (refused(player, current)) {
                event.setCancelled(true);
            } else if (backpackManager.getStackLimit(data, current.getType()) > current.getMaxStackSize()) {
                // Only the backpack stacks past the normal size; what does not fit stays in the slot
                event.setCancelled(true);
                backpackManager.savePageToData(top, holder.page, data);
                current.setAmount(backpackManager.addItemToBackpack(data, current));
                backpackManager.loadPageFromData(top, holder.page, data);
                event.setCurrentItem(current.getAmount() > 0 ? current : null);
            } else if (freeSlot(top, 0, storageSlots(data, holder.page)) < 0 && freeUpgrade >= 0) {
                // The server fills the first free top slot, which must not be an upgrade slot
                event.setCancelled(true);
            }
            return;
        }

        // The off-hand item would come in unchecked
        if (event.getClick() == ClickType.SWAP_OFFHAND) {
            event.setCancelled(true);
            return;
        }
        ItemStack incoming = event.getClick() == ClickType.NUMBER_KEY
                ? player.getInventory().getItem(event.getHotbarButton()) : event.getCursor();

        if (raw < storageSlots(data, holder.page)) {
            if (isDisplayStack(current)) {
                // A display stack only gives out one normal stack; any other click would lose its count
                event.setCancelled(true);
                takeNormalStack(event, player, holder);
            } else if (!event.isShiftClick() && refused(player, incoming)) {
                event.setCancelled(true);
            }
        } else if (raw >= UPGRADE_SLOT && raw < UPGRADE_SLOT + upgradeSlots(data)) {
            String id = itemId(current);
            boolean station = event.getClick() == ClickType.RIGHT && STATIONS.contains(id);
            // hasUpgrade reads the data, and an upgrade put in on this visit is only on the screen yet
            if (station) save(player, top, holder);
            if (station && WorkstationUpgradeManager.hasUpgrade(data, id, backpackManager.getCuriosAPI())) {
                // The station replaces this screen next tick; opening a screen inside a click is unsafe
                event.setCancelled(true);
                Bukkit.getScheduler().runTask(plugin, () -> openStation(player, holder.uuid, id));
            } else if (!event.isShiftClick() && !isEmpty(incoming) && !backpackManager.isUpgradeItem(incoming)) {
                event.setCancelled(true);
            }
        } else {
            // Filler, blocked slots and the arrows
            event.setCancelled(true);
            int target = raw == PREV_SLOT ? holder.page - 1 : raw == NEXT_SLOT ? holder.page + 1 : -1;
            if (target >= 0 && target < pageCount(data)) {
                Bukkit.getScheduler().runTask(plugin, () -> openPage(player, data, target));
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof BackpackHolder)) return;
        BackpackHolder holder = (BackpackHolder) event.getInventory().getHolder();
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null) return;
        for (Map.Entry<Integer, ItemStack> entry : event.getNewItems().entrySet()) {
            int raw = entry.getKey();
            if (raw >= SIZE) continue;
            boolean allowed = raw < storageSlots(data, holder.page)
                    ? !refused((Player) event.getWhoClicked(), entry.getValue())
                    : raw >= UPGRADE_SLOT && raw < UPGRADE_SLOT + upgradeSlots(data)
                            && backpackManager.isUpgradeItem(entry.getValue());
            if (!allowed) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Splits one normal stack off a display stack: to the cursor when it is empty, or with shift
     * into the player's inventory (what does not fit there stays). The rest stays in the slot.
     */
    private void takeNormalStack(InventoryClickEvent event, Player player, BackpackHolder holder) {
        NamespacedKey amountKey = backpackManager.getAmountKey();
        ItemStack current = event.getCurrentItem();
        int real = current.getItemMeta().getPersistentDataContainer().get(amountKey, PersistentDataType.INTEGER);
        ItemStack normal = plainStack(current, amountKey);
        normal.setAmount(Math.min(real, normal.getMaxStackSize()));
        int taken = normal.getAmount();
        if (event.isShiftClick()) {
            for (ItemStack left : player.getInventory().addItem(normal.clone()).values()) taken -= left.getAmount();
        } else if ((event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT) && isEmpty(event.getCursor())) {
            player.setItemOnCursor(normal);
        } else {
            return;
        }
        ItemStack rest = plainStack(current, amountKey);
        rest.setAmount(real - taken);
        event.getInventory().setItem(event.getRawSlot(), createVisualItem(rest, amountKey));
        save(player, event.getInventory(), holder);
    }

    private void openStation(Player player, UUID uuid, String id) {
        switch (id) {
            case "crafting_upgrade": workstationManager.openWorkbench(player, uuid); break;
            case "anvil_upgrade": workstationManager.openAnvil(player, uuid); break;
            case "smithing_upgrade": workstationManager.openSmithingTable(player, uuid); break;
            case "furnace_upgrade": workstationManager.openSmelter(player, uuid, WorkstationType.FURNACE); break;
            case "blast_furnace_upgrade": workstationManager.openSmelter(player, uuid, WorkstationType.BLAST_FURNACE); break;
            case "smoker_upgrade": workstationManager.openSmelter(player, uuid, WorkstationType.SMOKER); break;
            default: break;
        }
    }

    /**
     * Backpacks and blacklisted items stay out of the storage slots; the player is told why.
     */
    private boolean refused(Player player, ItemStack item) {
        if (backpackManager.isBackpack(item)) {
            player.sendMessage("§cYou cannot put a backpack inside a backpack.");
            return true;
        }
        if (!isEmpty(item) && blacklistManager.isBlacklisted(item)) {
            player.sendMessage("§cThis item cannot be stored in a backpack.");
            return true;
        }
        return false;
    }

    private int pageCount(BackpackData data) {
        return Math.max(1, (backpackManager.getBackpackSlots(data.getType()) + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * How many of a page's 45 slots belong to the backpack; the last page may have fewer.
     */
    private int storageSlots(BackpackData data, int page) {
        return Math.max(0, Math.min(PAGE_SIZE, backpackManager.getBackpackSlots(data.getType()) - page * PAGE_SIZE));
    }

    private int upgradeSlots(BackpackData data) {
        return Math.min(MAX_UPGRADE_SLOTS, backpackManager.getUpgradeSlots(data.getType()));
    }

    private Set<String> stackUpgrades(ItemStack[] upgrades) {
        Set<String> ids = new HashSet<>();
        for (ItemStack item : upgrades) {
            String id = itemId(item);
            if (id != null && id.startsWith("stack_upgrade_")) ids.add(id);
        }
        return ids;
    }

    private String itemId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(backpackManager.getCuriosAPI().getItemIdKey(), PersistentDataType.STRING);
    }

    private String uuidOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
    }

    private boolean isDisplayStack(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(backpackManager.getAmountKey(), PersistentDataType.INTEGER);
    }

    /**
     * A copy without the amount tag and the "Amount:" lore line.
     */
    private static ItemStack plainStack(ItemStack item, NamespacedKey amountKey) {
        ItemStack plain = item.clone();
        ItemMeta meta = plain.getItemMeta();
        meta.getPersistentDataContainer().remove(amountKey);
        List<String> lore = meta.getLore();
        if (lore != null) {
            lore.removeIf(l -> l.startsWith("§eAmount:"));
            meta.setLore(lore.isEmpty() ? null : lore);
        }
        plain.setItemMeta(meta);
        return plain;
    }

    private static int freeSlot(Inventory inv, int from, int to) {
        for (int i = from; i < to; i++) {
            if (isEmpty(inv.getItem(i))) return i;
        }
        return -1;
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    private static ItemStack named(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }
}
