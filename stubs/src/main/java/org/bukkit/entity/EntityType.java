package org.bukkit.entity;

/** Stand-in for EntityType: the kinds the plug-in, its configs and tests name. */
public enum EntityType {
    PLAYER, ITEM, ZOMBIE, HUSK, DROWNED, SKELETON, STRAY, CREEPER, SPIDER, PIGLIN, ZOMBIFIED_PIGLIN, WITHER_SKELETON
}
