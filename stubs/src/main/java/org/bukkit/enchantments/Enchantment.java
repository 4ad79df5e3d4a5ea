package org.bukkit.enchantments;

import java.io.Serializable;

import org.bukkit.NamespacedKey;

/** Stand-in for Enchantment: the vanilla enchantments the tools use, equal by key. */
public final class Enchantment implements Serializable {
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");

    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof Enchantment && key.equals(((Enchantment) o).key); }

    @Override
    public int hashCode() { return key.hashCode(); }
}
