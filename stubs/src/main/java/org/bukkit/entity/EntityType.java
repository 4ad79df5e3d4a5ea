package org.bukkit.entity;

/** Stand-in for EntityType: the kinds the plug-in, its configs and tests name. */
public enum EntityType {
    PLAYER, ITEM, ZOMBIE, SKELETON
}
