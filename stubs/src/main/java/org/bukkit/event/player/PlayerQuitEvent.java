package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for PlayerQuitEvent. */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Drops quitMessage, which Bukkit keeps for getQuitMessage.
     */
    public PlayerQuitEvent(Player who, String quitMessage) { super(who); }
}
