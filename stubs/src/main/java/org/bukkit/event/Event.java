package org.bukkit.event;

/** Stand-in for Event: the base of every event the plug-in manager dispatches. */
public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();
}
