package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Listens for sneak events to open backpacks from the hotbar.
 * Sneaking (single, double or hold, as configured) with the hotkey slot selected opens the backpack.
 */
public class BackpackHotkeyListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final ConfigManager configManager;
    private final BackpackGuiManager guiManager;

    // Track double-sneak timing
    private final Map<UUID, Long> lastSneakTime = new HashMap<>();
    /**
     * Pending hold task per player. The entry is removed on release or when the task runs.
     */
    private final Map<UUID, BukkitTask> sneakHoldTasks = new HashMap<>();

    private static final long DOUBLE_SNEAK_WINDOW_MS = 500;

    public BackpackHotkeyListener(ProbablyBackpacks plugin, ConfigManager configManager, BackpackGuiManager guiManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.guiManager = guiManager;
    }

    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        // Check if hotkey is enabled
        if (!configManager.isHotkeyEnabled()) return;

        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Check if player has the configured hotkey slot selected
        int selectedSlot = player.getInventory().getHeldItemSlot(); // 0-8
        int configuredSlot = configManager.getHotkeySlot() - 1; // Convert 1-9 to 0-8

        // Releases on other slots are ignored too. A pending hold task then ends on its own
        // isSneaking check, or is cancelled by the next hold.
        if (selectedSlot != configuredSlot) return;

        ConfigManager.SneakType sneakType = configManager.getHotkeySneakType();

        if (event.isSneaking()) {
            // Player started sneaking
            handleSneakStart(player, playerId, sneakType);
        } else {
            // Player stopped sneaking
            handleSneakStop(playerId);
        }
    }

    /**
     * The double-sneak window uses wall-clock time, not server ticks.
     */
    private void handleSneakStart(Player player, UUID playerId, ConfigManager.SneakType sneakType) {
        long currentTime = System.currentTimeMillis();

        switch (sneakType) {
            case SINGLE:
                // Open immediately on single sneak
                openBackpackForPlayer(player);
                break;

            case DOUBLE:
                // Check for double sneak
                Long lastTime = lastSneakTime.get(playerId);

                // The window is inclusive: sneaks 500 ms apart open the backpack, 501 ms apart do
                // not. Removing the time afterwards makes a third sneak start a new pair.
                if (lastTime != null && (currentTime - lastTime) <= DOUBLE_SNEAK_WINDOW_MS) {
                    // Second sneak within window - open backpack
                    openBackpackForPlayer(player);
                    lastSneakTime.remove(playerId); // Reset

                } else {
                    // First sneak - record time
                    lastSneakTime.put(playerId, currentTime);

                }
                break;

            case HOLD:
                // A task left from a release on another slot is cancelled first, so only this
                // hold can open the backpack.
                handleSneakStop(playerId);
                // Start a task to open after hold duration
                int holdDuration = configManager.getSneakHoldDuration();
    
                // The hold duration is in seconds, turned into ticks at 20 per second: 2 gives 40
                // ticks. isSneaking is rechecked when the task runs in case the release was
                // missed.
                BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isSneaking()) {

                        openBackpackForPlayer(player);
                    }
                    sneakHoldTasks.remove(playerId);
                }, holdDuration * 20L);
                sneakHoldTasks.put(playerId, task);
                break;

            default:
                break;
        }
    }

    private void handleSneakStop(UUID playerId) {
        // Cancel any hold task
        BukkitTask task = sneakHoldTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    private void openBackpackForPlayer(Player player) {
        guiManager.openBackpackFromCurios(player);
    }

    /**
     * Cancels every pending hold task and clears both maps.
     */
    public void cleanup() {
        for (BukkitTask task : sneakHoldTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        sneakHoldTasks.clear();
        lastSneakTime.clear();
    }
}
