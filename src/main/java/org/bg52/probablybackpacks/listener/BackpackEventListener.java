/*
 * Applies dye colors to backpack models and items through CuriosPaper events, and protects one
 * backpack id from fire. A worn backpack takes its model from the color stored in its
 * BackpackData. A mob's backpack may get a random color when it is equipped, and that color is
 * recorded on the mob so the later drop matches it. A crafted backpack inherits the color of a
 * colored backpack among its ingredients. The two mob handlers share two keys on the entity's
 * persistent data container: one marks the mob as wearing a backpack model, and the other holds
 * its color.
 */
package org.bg52.probablybackpacks.listener;

import java.util.Random;

import org.bg52.curiospaper.event.CuriosCraftEvent;
import org.bg52.curiospaper.event.CuriosMobDropEvent;
import org.bg52.curiospaper.event.CuriosMobModelEquipEvent;
import org.bg52.curiospaper.event.CuriosModelEquipEvent;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BackpackEventListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final Random random = new Random();
    /**
     * Sixteen color names; one is picked with random.nextInt(COLORS.length) and passed as the
     * color to getDyedModel and getDyedCMD.
     */
    private static final String[] COLORS = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue",
            "brown", "green", "red", "black"
    };

    public BackpackEventListener(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
    }

    @EventHandler
    public void onModelEquip(CuriosModelEquipEvent event) {
        ItemStack item = event.getCuriosityStack();
        if (item == null || !backpackManager.isBackpack(item)) return;

        // The UUID stored on the stack links it to its BackpackData; a backpack stack without one
        // keeps the model the event already carries.
        String uuid = item.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        if (uuid == null) return;

        BackpackData data = backpackManager.getBackpackData(uuid);
        if (data == null || data.getColor() == null) return;

        String color = data.getColor();
        String type = data.getType();
        // Model and custom model data are looked up separately and either may be null; only
        // non-null values override the event, so a color with just a model entry changes only the
        // item model.
        String dyedModel = backpackManager.getDyedModel(type, color);
        Integer dyedCMD = backpackManager.getDyedCMD(type, color);

        if (dyedModel != null) {
            event.setItemModel(dyedModel);
        }
        if (dyedCMD != null) {
            event.setCustomModelData(dyedCMD);
        }
    }

    @EventHandler
    public void onMobModelEquip(CuriosMobModelEquipEvent event) {
        // Both the global dyed-backpacks option and the mob-drops option must be on; otherwise the
        // mob keeps the undyed model and nothing is written to its data.
        if (!plugin.getConfigManager().isEnableDyedBackpacks() || !plugin.getConfigManager().isDyedBackpacksOnMobDrops()) return;

        String itemId = event.getItemId();
        if (!backpackManager.isRegisteredBackpack(itemId)) return;

        // Mark this mob as wearing a backpack model for DROPPING
        event.getEntity().getPersistentDataContainer().set(new NamespacedKey(plugin, "wearing_backpack_model"), PersistentDataType.BYTE, (byte) 1);

        // 10% chance to apply a color
        if (random.nextDouble() < 0.1) {
            // The wearing marker above is set before this roll, so a mob that rolled no color is
            // still marked, and onMobDrop will not roll again for it.
            String color = COLORS[random.nextInt(COLORS.length)];
            String dyedModel = backpackManager.getDyedModel(itemId, color);
            Integer dyedCMD = backpackManager.getDyedCMD(itemId, color);

            if (dyedModel != null) {
                event.setItemModel(dyedModel);
            }
            if (dyedCMD != null) {
                event.setCustomModelData(dyedCMD);
            }
            // Store the color for dropping
            event.getEntity().getPersistentDataContainer().set(new NamespacedKey(plugin, "mob_backpack_color"), PersistentDataType.STRING, color);
        }
    }

    @EventHandler
    public void onMobDrop(CuriosMobDropEvent event) {
        if (!plugin.getConfigManager().isEnableDyedBackpacks() || !plugin.getConfigManager().isDyedBackpacksOnMobDrops()) return;

        // Drops whose item id is not a registered backpack pass through unchanged.
        String itemId = event.getCustomItemId();
        if (!backpackManager.isRegisteredBackpack(itemId)) return;

        PersistentDataContainer pdc = event.getEntity().getPersistentDataContainer();
        NamespacedKey colorKey = new NamespacedKey(plugin, "mob_backpack_color");
        NamespacedKey modelKey = new NamespacedKey(plugin, "wearing_backpack_model");

        // The color is resolved in this order. A color stored at equip time is reused. A mob
        // marked as wearing the model but with no stored color drops undyed. A mob with neither
        // key gets its own 10% roll. For example, a mob that equipped "red" drops the red model,
        // and the stack is tagged "red".
        String color = null;
        if (pdc.has(colorKey, PersistentDataType.STRING)) {
            // Use established color
            color = pdc.get(colorKey, PersistentDataType.STRING);
        } else if (!pdc.has(modelKey, PersistentDataType.BYTE)) {
            // Mob was NOT wearing a backpack model when it equipped, but dropped one now.
            // 10% chance to color it if it wasn't previously established.
            if (random.nextDouble() < 0.1) {
                color = COLORS[random.nextInt(COLORS.length)];
            }
        }

        if (color != null) {
            String dyedModel = backpackManager.getDyedModel(itemId, color);
            Integer dyedCMD = backpackManager.getDyedCMD(itemId, color);

            if (dyedModel != null) {
                event.setItemModel(dyedModel);
            }
            if (dyedCMD != null) {
                event.setCustomModelData(dyedCMD);
            }

            // Besides the model override, the color is written into the stack's own data under the
            // color key; a stack without meta gets only the model override.
            ItemStack item = event.getItem();
            if (item != null && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().set(backpackManager.getColorKey(), PersistentDataType.STRING, color);
                // getItemMeta hands back a copy, so the color only reaches the stack once the meta
                // is set back.
                item.setItemMeta(meta);
            }
        }
    }

    @EventHandler
    public void onCraft(CuriosCraftEvent event) {
        ItemStack result = event.getResult();
        if (result == null || !backpackManager.isBackpack(result)) return;

        String resUuid = result.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        // A result that already carries a UUID counts as an existing backpack and is left alone;
        // only fresh results inherit a color.
        if (resUuid != null) return; // Not a new crafted backpack

        Inventory inv = event.getInventory();
        // Slots are scanned in content order, and the first backpack whose data has a color
        // decides the result; the return stops the scan, so later colored ingredients are ignored.
        for (ItemStack ing : inv.getContents()) {
            if (ing == null || !backpackManager.isBackpack(ing)) continue;
            String ingUuid = ing.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
            if (ingUuid == null) continue;

            BackpackData ingData = backpackManager.getBackpackData(ingUuid);
            if (ingData != null && ingData.getColor() != null) {
                // The meta is fetched only after updateBackpackItem runs, so setting the color key
                // builds on whatever that call changed instead of overwriting it.
                backpackManager.updateBackpackItem(result, event.getItemId(), ingData.getColor());
                ItemMeta meta = result.getItemMeta();
                meta.getPersistentDataContainer().set(backpackManager.getColorKey(), PersistentDataType.STRING, ingData.getColor());
                result.setItemMeta(meta);
                return;
            }
        }
    }

    @EventHandler
    public void onItemDamage(EntityDamageEvent event) {
        // Only dropped item entities are handled; backpacks held or worn by players and mobs are
        // not affected here.
        if (!(event.getEntity() instanceof Item)) return;
        Item itemEntity = (Item) event.getEntity();
        ItemStack itemStack = itemEntity.getItemStack();
        
        if (itemStack != null && backpackManager.isBackpack(itemStack)) {
            // The CuriosPaper item id key tells which backpack type the stack is; only
            // "netherite_backpack" is protected, and a null key or a stack without meta means no
            // protection.
            NamespacedKey itemIdKey = backpackManager.getCuriosAPI().getItemIdKey();
            if (itemIdKey != null && itemStack.hasItemMeta()) {
                String id = itemStack.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
                if ("netherite_backpack".equals(id)) {
                    EntityDamageEvent.DamageCause cause = event.getCause();
                    
                    // Only these three causes are cancelled; other damage, such as explosions,
                    // still applies to the dropped item.
                    if (cause == EntityDamageEvent.DamageCause.FIRE || 
                        cause == EntityDamageEvent.DamageCause.LAVA || 
                        cause == EntityDamageEvent.DamageCause.FIRE_TICK) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onItemCombust(EntityCombustEvent event) {
        if (!(event.getEntity() instanceof Item)) return;
        Item itemEntity = (Item) event.getEntity();
        ItemStack itemStack = itemEntity.getItemStack();
        
        if (itemStack != null && backpackManager.isBackpack(itemStack)) {
            NamespacedKey itemIdKey = backpackManager.getCuriosAPI().getItemIdKey();
            if (itemIdKey != null && itemStack.hasItemMeta()) {
                String id = itemStack.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
                if ("netherite_backpack".equals(id)) {
                    // Cancelling combustion keeps the dropped netherite backpack from catching
                    // fire at all, alongside the damage handler above.
                    event.setCancelled(true);
                }
            }
        }
    }
}
