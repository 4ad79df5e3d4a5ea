package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a living entity: health, and death with its drops. */
public class LivingEntity extends Entity {
    private double health = 20;

    public LivingEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected LivingEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
    }

    /** Health 0 kills the entity: EntityDeathEvent, then its drops fall where it stood. */
    public void setHealth(double health) {
        this.health = health;
        if (health > 0 || isDead()) return;
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent event = new EntityDeathEvent(this, drops);
        Bukkit.getPluginManager().callEvent(event);
        Location at = getLocation();
        remove();
        for (ItemStack drop : event.getDrops()) at.getWorld().dropItem(at, drop);
    }
}
