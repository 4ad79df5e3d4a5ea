package org.bukkit.event;

/**
 * Stand-in for Event: the base of every event the plugin manager dispatches. The stand-in's
 * plugin manager keeps the handlers itself, so its own events share one handler list.
 */
public abstract class Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public String getEventName() { return getClass().getSimpleName(); }

    public HandlerList getHandlers() { return HANDLERS; }
}
