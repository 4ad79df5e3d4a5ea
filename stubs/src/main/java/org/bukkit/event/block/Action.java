package org.bukkit.event.block;

/** What a player's interaction did. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
