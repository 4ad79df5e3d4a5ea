package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Stand-in for an inventory (an interface in the real API): slots of items, its type, holder,
 * title and viewers. getItem gives the stored stack itself, as the server's mirror stacks do;
 * setItem stores a copy; empty slots read as null.
 */
public class Inventory {
    private final InventoryType type;
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryType type, int size, InventoryHolder holder, String title) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public InventoryType getType() { return type; }
    public int getSize() { return slots.length; }
    public InventoryHolder getHolder() { return holder; }
    public List<HumanEntity> getViewers() { return viewers; }
    public int getMaxStackSize() { return 64; }

    /** Stand-in: the title a screen of this inventory shows. */
    public String getTitle() { return title; }

    public ItemStack getItem(int index) { return slots[index]; }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public void clear() { setContents(new ItemStack[0]); }

    /** The slots addItem uses: all of them, or a player's 36 storage slots. */
    protected int storageSize() { return slots.length; }

    /** Tops up similar stacks, then fills empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int left = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int i = 0; i < storageSize() && left > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(item) && slots[i].getAmount() < max) {
                    int moved = Math.min(left, max - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + moved);
                    left -= moved;
                }
            }
            for (int i = 0; i < storageSize() && left > 0; i++) {
                if (slots[i] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, max));
                    slots[i] = placed;
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(n, rest);
            }
        }
        return leftovers;
    }

    public boolean contains(Material material) {
        for (ItemStack item : slots) if (item != null && item.getType() == material) return true;
        return false;
    }
}
