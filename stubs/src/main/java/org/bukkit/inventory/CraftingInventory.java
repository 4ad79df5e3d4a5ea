package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for a crafting grid: slot 0 is the result, then the 2x2 or 3x3 matrix row by row. */
public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryType type) {
        super(type, type == InventoryType.WORKBENCH ? 10 : 5, null, "Crafting");
    }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack result) { setItem(0, result); }

    public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }

    public void setMatrix(ItemStack[] matrix) {
        for (int i = 1; i < getSize(); i++) setItem(i, i - 1 < matrix.length ? matrix[i - 1] : null);
    }
}
