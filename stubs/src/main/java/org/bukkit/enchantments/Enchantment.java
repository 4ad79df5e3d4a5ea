package org.bukkit.enchantments;

/** Stand-in for Enchantment: only the type that ItemMeta.getEnchants names; nothing enchants in the stand-in. */
public final class Enchantment {
    private Enchantment() {}
}
