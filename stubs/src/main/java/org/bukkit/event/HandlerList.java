package org.bukkit.event;

/**
 * Stand-in for HandlerList. The stand-in plug-in manager keeps the handlers itself, so this only
 * gives each event class the getHandlerList the real API requires.
 */
public class HandlerList {}
