package org.bukkit.event;

/** An event whose outcome a handler can cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
