package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** Stand-in for a player: messages, permissions (operator or plugin.yml defaults), sneaking and hunger. */
public class Player extends HumanEntity implements CommandSender {
    private boolean op;
    private boolean sneaking;
    private int foodLevel = 20;
    private float saturation = 5;

    /** An offline-mode identity: the same name always gets the same UUID. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, location);
    }

    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) { return Bukkit.getServer().hasPermission(op, permission); }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { this.foodLevel = level; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { this.saturation = value; }
    /**
     * This stub plays nothing, whereas Bukkit sends the sound to this player's client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
    public void updateInventory() {}
}
