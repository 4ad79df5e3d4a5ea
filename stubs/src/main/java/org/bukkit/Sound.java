package org.bukkit;

/** Stand-in for Sound: the sounds the plug-in plays. Playing one changes no state. */
public enum Sound {
    ENTITY_ITEM_PICKUP
}
