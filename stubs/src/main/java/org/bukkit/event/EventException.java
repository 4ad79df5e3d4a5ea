package org.bukkit.event;

/** Thrown by an event executor when its handler fails. */
public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
