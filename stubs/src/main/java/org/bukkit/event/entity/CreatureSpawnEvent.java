package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** Stand-in for CreatureSpawnEvent: a mob enters a world. */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /** Why a mob spawned. */
    public enum SpawnReason {
        CUSTOM
    }

    /**
     * The reason is dropped, whereas Bukkit's getSpawnReason returns it.
     */
    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
