/*
 * Fires damage and combust events at dropped backpack items and reads whether the plug-in
 * cancelled them. A netherite backpack must be spared from FIRE, LAVA, FIRE_TICK and combustion. A
 * leather backpack, and netherite under CONTACT, must not be spared.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

/** A dropped netherite backpack ignores fire and lava; other causes and backpacks do not. */
class NetheriteFireTest extends ServerTest {

    private boolean cancelled(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        // The cast expects the event to be Cancellable; both EntityDamageEvent and
        // EntityCombustEvent are.
        return ((Cancellable) event).isCancelled();
    }

    private boolean burns(Item drop, DamageCause cause) {
        return !cancelled(new EntityDamageEvent(drop, cause, 1));
    }

    @Test
    void aDroppedNetheriteBackpackIgnoresFireAndLavaOnly() {
        Item netherite = host.getWorld().dropItem(host.getWorld().getSpawnLocation(), item("netherite_backpack"));
        Item leather = host.getWorld().dropItem(host.getWorld().getSpawnLocation(), item("leather_backpack"));
        for (DamageCause cause : new DamageCause[] {DamageCause.FIRE, DamageCause.LAVA, DamageCause.FIRE_TICK}) {
            assertFalse(burns(netherite, cause), cause.name());
            assertTrue(burns(leather, cause), cause.name());
        }
        assertTrue(burns(netherite, DamageCause.CONTACT));
        // A combust event with a duration of 5 is cancelled only for the netherite drop, so it
        // never catches fire in the first place.
        assertTrue(cancelled(new EntityCombustEvent(netherite, 5)));
        assertFalse(cancelled(new EntityCombustEvent(leather, 5)));
    }
}
