package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for InventoryClickEvent: a click on one raw slot of a screen (-999 outside it). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarKey;

    /**
     * This takes no inventory action, whereas Bukkit's event reports one through getAction.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click) {
        this(view, type, rawSlot, click, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarKey = hotbarKey;
    }

    public InventoryType.SlotType getSlotType() { return slotType; }
    public int getRawSlot() { return rawSlot; }
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return transaction.getItem(rawSlot); }
    public void setCurrentItem(ItemStack item) { transaction.setItem(rawSlot, item); }
    public ItemStack getCursor() { return transaction.getPlayer().getItemOnCursor(); }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public int getHotbarButton() { return hotbarKey; }
}
