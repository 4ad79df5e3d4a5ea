package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the plugin manager: the plugins and the event bus. An event reaches every handler
 * whose event type it is an instance of, in priority order (registration order within one
 * priority), skipping cancelled events for ignoreCancelled handlers.
 */
public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    private static final class Registration {
        final Class<? extends Event> type;
        final Listener listener;
        final EventPriority priority;
        final EventExecutor executor;
        final Plugin plugin;
        final boolean ignoreCancelled;

        Registration(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
                     Plugin plugin, boolean ignoreCancelled) {
            this.type = type;
            this.listener = listener;
            this.priority = priority;
            this.executor = executor;
            this.plugin = plugin;
            this.ignoreCancelled = ignoreCancelled;
        }
    }

    public PluginManager(Server server) { this.server = server; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Host side: a loaded plugin joins the list. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** A plugin whose start fails is logged and disabled again, as a server does. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            disablePlugin(plugin);
        }
    }

    /** Disabling also cancels the plugin's tasks and drops its handlers, as a server does. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(false);
        // If onDisable throws, the code never reaches this line or the handler removal. Bukkit
        // instead logs the exception and still cancels the tasks and unregisters the handlers.
        server.getScheduler().cancelTasks(plugin);
        synchronized (handlers) {
            handlers.removeIf(r -> r.plugin == plugin);
        }
    }

    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            // Methods with a wrong signature are skipped silently here, while Bukkit logs each one
            // as an invalid EventHandler method signature.
            if (eh == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            method.setAccessible(true);
            registerEvent(type, listener, eh.priority(), (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    method.invoke(l, e);
                } catch (ReflectiveOperationException ex) {
                    throw new EventException(ex.getCause() != null ? ex.getCause() : ex);
                }
            }, plugin, eh.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        synchronized (handlers) {
            handlers.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
            handlers.sort(Comparator.comparing(r -> r.priority));
        }
    }

    /**
     * Unlike Bukkit, this does not check that synchronous events come from the main thread or
     * asynchronous ones from another.
     */
    public void callEvent(Event event) {
        List<Registration> snapshot;
        synchronized (handlers) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Registration r : snapshot) {
            if (!r.type.isInstance(event)) continue;
            if (r.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                r.executor.execute(r.listener, event);
            } catch (EventException | RuntimeException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getName(),
                        ex.getCause() != null ? ex.getCause() : ex);
            }
        }
    }
}
