/*
 * Runs as a repeated task that feeds hungry players from a backpack with the feeding upgrade. For
 * each player id that BackpackManager lists, it skips players who are offline or at a full bar of
 * 20. It then decodes the active backpack's stored items and walks them in slot order. The first
 * stack with a food entry whose nutrition fits under 20 is consumed through BackpackManager, which
 * keeps any open screen in step, and its food and saturation are applied. At most one item is
 * eaten per player per run.
 */
package org.bg52.probablybackpacks.task;

import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.util.FoodUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Feeds hungry players from a backpack with a feeding upgrade: one food per run, the first one in
 * the backpack whose nutrition fits without going past a full bar.
 */
public class FeedingTask extends BukkitRunnable {

    private final BackpackManager backpackManager;

    public FeedingTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (UUID id : backpackManager.getFeedingPlayers()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || player.getFoodLevel() >= 20) continue;
            BackpackData data = backpackManager.getActiveBackpackWithFeeding(player);
            if (data == null) continue;

            ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
            for (int i = 0; i < items.length; i++) {
                FoodUtil.FoodInfo food = items[i] == null ? null : FoodUtil.getFoodInfo(items[i].getType());
                // Example: at level 15, a food worth 6 would reach 21 and is passed over, while
                // one worth 5 reaches exactly 20 and is eaten.
                if (food == null || player.getFoodLevel() + food.nutrition > 20) continue;
                if (backpackManager.consumeItemWithGuiSync(data, i)) {
                    int level = player.getFoodLevel() + food.nutrition;
                    player.setFoodLevel(level);
                    // Saturation can never exceed the food level.
                    player.setSaturation(Math.min(player.getSaturation() + food.saturation, level));
                }
                // Stops at the first fitting food whether or not the consume succeeded, so a
                // failed consume feeds nothing this run.
                break;
            }
        }
    }
}
