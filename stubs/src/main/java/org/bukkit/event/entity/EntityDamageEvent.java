package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for EntityDamageEvent: an entity takes damage from a cause. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    private final DamageCause cause;

    /** Where damage comes from. */
    public enum DamageCause {
        CONTACT, FIRE, FIRE_TICK, LAVA
    }

    /**
     * The damage is dropped, whereas Bukkit keeps it for getDamage and setDamage.
     */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
    }

    public DamageCause getCause() { return cause; }
}
