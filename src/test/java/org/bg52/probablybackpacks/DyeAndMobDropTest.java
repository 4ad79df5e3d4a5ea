/*
 * Checks two things through the server that ServerTest starts. Backpack colours become item models
 * and custom model data, both on a worn backpack and on one dropped by a mob. Mob-drop tiers
 * follow the weights and entity list in config.yml. restartWith rewrites the shipped config before
 * a restart. drops() and id() then read back every item entity left in the world and the item id
 * stored on it.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Dyed models on players and mobs, and mob-drop tiers read from config.yml. */
class DyeAndMobDropTest extends ServerTest {

    /** Base chance 1.0 with leather disabled and copper at weight 0 leaves iron all of it. */
    private static final String[] ONLY_IRON = {"chance: 0.05", "chance: 1.0", "[ZOMBIE, SKELETON]", "[ZOMBIE]",
            "weight: 60\n      enabled: true", "weight: 60\n      enabled: false", "weight: 30", "weight: 0"};

    /** Restarts with the shipped config.yml edited by (old, new) pairs. */
    private void restartWith(String... edits) throws Exception {
        // Each edit starts from the config.yml packaged as a test resource, not from the copy in
        // the data folder. So a second restartWith drops the edits of the first.
        String text = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < edits.length; i += 2) {
            // An old string that is no longer in the shipped file fails here with the string as
            // the message, rather than leaving the default config in place without notice.
            assertTrue(text.contains(edits[i]), edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        write("plugins/ProbablyBackpacks/config.yml", text);
        restart();
    }

    private LivingEntity spawn(EntityType type) {
        return (LivingEntity) host.getWorld().spawnEntity(host.getWorld().getSpawnLocation(), type);
    }

    private List<ItemStack> drops() {
        // Collects every dropped item entity in the world. Spawned mobs and other entities are
        // filtered out, so only the drops remain.
        return host.getWorld().getEntities().stream().filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack()).toList();
    }

    private String id(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(api.getItemIdKey(), PersistentDataType.STRING);
    }

    @Test
    void tiersShareTheBaseChanceByWeightPerEntityType() throws Exception {
        // With chance 1.0 and iron the only tier left with weight, every zombie death must drop
        // exactly one iron backpack.
        restartWith(ONLY_IRON);
        for (int i = 0; i < 10; i++) spawn(EntityType.ZOMBIE).setHealth(0);
        // SKELETON was removed from the entity list, so this death must add nothing. That is why
        // the list holds exactly ten ids, not eleven.
        spawn(EntityType.SKELETON).setHealth(0);
        assertEquals(Collections.nCopies(10, "iron_backpack"), drops().stream().map(this::id).toList());
    }

    @Test
    void aWornBackpackShowsItsStoredColoursModel() {
        Player steve = wearing("Steve", "iron_backpack");
        assertEquals("probablybackpacks:backpacks/iron/base", api.getShownItem(steve, "back").getItemMeta().getItemModel().toString());

        Player alex = wearing("Alex", "iron_backpack", "red");
        // Equips the same item again, after wearing() has moved the red tag into the backpack
        // data. This makes the shown item be rebuilt from that data.
        api.equipItem(alex, "back", 0, api.getEquippedItem(alex, "back", 0));
        ItemMeta shown = api.getShownItem(alex, "back").getItemMeta();
        assertEquals("probablybackpacks:backpacks/iron/red", shown.getItemModel().toString());
        // Works out to 101403. The blue drop below expects 100203, so the two colours differ only
        // in the middle term.
        assertEquals(100000 + 14 * 100 + 3, shown.getCustomModelData());
    }

    @Test
    void mobsAreMarkedAndDropTheirColourOnlyWithDyedBackpacksOn() throws Exception {
        NamespacedKey marker = new NamespacedKey("probablybackpacks", "wearing_backpack_model");
        restartWith(ONLY_IRON);
        LivingEntity zombie = spawn(EntityType.ZOMBIE);
        PersistentDataContainer pdc = zombie.getPersistentDataContainer();
        assertTrue(pdc.has(marker, PersistentDataType.BYTE));
        // Forces a known colour on the marked zombie, so the drop's model, model data and colour
        // tag can all be checked against "blue".
        pdc.set(new NamespacedKey(plugin, "mob_backpack_color"), PersistentDataType.STRING, "blue");
        zombie.setHealth(0);
        ItemMeta drop = drops().get(0).getItemMeta();
        assertEquals("probablybackpacks:backpacks/iron/blue", drop.getItemModel().toString());
        assertEquals(100000 + 2 * 100 + 3, drop.getCustomModelData());
        assertEquals("blue", drop.getPersistentDataContainer().get(plugin.getBackpackManager().getColorKey(), PersistentDataType.STRING));

        // Restarts from the unedited config with dyed backpacks turned off, so a newly spawned
        // zombie must not carry the marker.
        restartWith("dyed_backpacks:\n  enabled: true", "dyed_backpacks:\n  enabled: false");
        assertFalse(spawn(EntityType.ZOMBIE).getPersistentDataContainer().has(marker, PersistentDataType.BYTE));
    }
}
