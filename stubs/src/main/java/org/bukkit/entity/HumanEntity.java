package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for a human entity: its inventory, the item on its cursor and the screen it has open.
 * With no screen open its view is its own 2x2 crafting grid over its inventory.
 */
public class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView;
    private InventoryView openView;
    private ItemStack cursor;
    private final List<String> messages = new ArrayList<>();

    protected HumanEntity(UUID uuid, String name, Location location) {
        super(uuid, EntityType.PLAYER, location);
        this.name = name;
        this.ownView = new InventoryView(this, new CraftingInventory(InventoryType.CRAFTING), inventory, "Crafting");
        this.openView = ownView;
    }

    public String getName() { return name; }
    public void sendMessage(String message) { messages.add(message); }

    /** Stand-in: every message this entity has been sent, oldest first (the host prints them). */
    public List<String> getMessages() { return messages; }

    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return openView; }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    public InventoryView openInventory(Inventory inventory) {
        return open(new InventoryView(this, inventory, this.inventory, inventory.getTitle()));
    }

    public InventoryView openWorkbench(Location location, boolean force) {
        return openInventory(new CraftingInventory(InventoryType.WORKBENCH));
    }

    public InventoryView openAnvil(Location location, boolean force) {
        return openInventory(new Inventory(InventoryType.ANVIL, 3, null, "Repair & Name"));
    }

    public InventoryView openSmithingTable(Location location, boolean force) {
        return openInventory(new org.bukkit.inventory.SmithingInventory());
    }

    private InventoryView open(InventoryView view) {
        closeInventory();
        openView = view;
        view.getTopInventory().getViewers().add(this);
        return view;
    }

    /**
     * Closes the open screen as the server does: InventoryCloseEvent, then the inputs of a
     * station (crafting grid, anvil, smithing table) go back to the inventory.
     */
    public void closeInventory() {
        if (openView == ownView) return;
        InventoryView closing = openView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        openView = ownView;
        Inventory top = closing.getTopInventory();
        top.getViewers().remove(this);
        InventoryType type = top.getType();
        if (type == InventoryType.WORKBENCH || type == InventoryType.ANVIL || type == InventoryType.SMITHING) {
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (item != null && closing.getSlotType(i) != InventoryType.SlotType.RESULT) inventory.addItem(item);
                top.setItem(i, null);
            }
        }
    }
}
