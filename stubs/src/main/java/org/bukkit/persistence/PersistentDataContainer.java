package org.bukkit.persistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Stand-in for a persistent data container (an interface in the real API): values by key, read
 * back only as the type they were stored with.
 */
public class PersistentDataContainer implements Serializable {
    private final HashMap<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return new HashSet<>(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }

    /** Meta side: the copy a fresh ItemMeta gets. */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer && values.equals(((PersistentDataContainer) o).values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }

}
