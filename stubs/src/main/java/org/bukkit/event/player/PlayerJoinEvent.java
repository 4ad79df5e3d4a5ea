package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for PlayerJoinEvent. */
public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Drops joinMessage, which Bukkit keeps for getJoinMessage.
     */
    public PlayerJoinEvent(Player who, String joinMessage) { super(who); }
}
