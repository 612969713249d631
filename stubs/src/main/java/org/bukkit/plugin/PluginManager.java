// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Adds the plugin and enables it. */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        plugin.setEnabled(true);
    }

    /** Disables the plugin and drops its listeners, as Bukkit does. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin) javaPlugin.setEnabled(false);
        // Scheduled tasks of the plugin keep running; Bukkit also cancels a disabled plugin's
        // tasks.
        unregisterAll(plugin);
    }

    /**
     * No check that the plugin is enabled; Bukkit throws IllegalPluginAccessException for a plugin
     * that is not enabled.
     */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Inherited handlers are not found, as only the listener's own declared methods are
        // scanned; Bukkit also scans inherited public methods.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            registerEvent((Class<? extends Event>) method.getParameterTypes()[0], listener, handler.priority(),
                    (owner, event) -> {
                        try {
                            method.invoke(owner, event);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                        }
                    }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Calls the matching handlers by priority; a handler that throws is logged and skipped. */
    public <T extends Event> T callEvent(T event) {
        registrations.stream().filter(r -> r.type().isInstance(event))
                .sorted(Comparator.comparing(Registration::priority)).forEach(r -> {
                    if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) return;
                    try {
                        r.executor().execute(r.listener(), event);
                    } catch (RuntimeException e) {
                        r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e);
                    }
                });
        return event;
    }
}
