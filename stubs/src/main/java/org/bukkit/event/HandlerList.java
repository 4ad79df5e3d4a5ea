package org.bukkit.event;

/** Stand-in for HandlerList: the plugin manager keeps the handlers, so this holds nothing. */
public class HandlerList {}
