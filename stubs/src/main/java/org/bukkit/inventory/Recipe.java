package org.bukkit.inventory;

/** Stand-in for Recipe: the stand-in server knows no vanilla recipes. */
public interface Recipe {
    ItemStack getResult();
}
