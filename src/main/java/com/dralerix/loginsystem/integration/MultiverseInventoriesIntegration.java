/*
 * Stops Multiverse-Inventories from applying its world-change share handling to any player whose
 * session exists but is not authenticated. register() finds the plugin, loads the event class and
 * its getPlayer and setCancelled methods by reflection, and registers one executor that calls them
 * for each event. isActive() reports whether that registration succeeded.
 */
package com.dralerix.loginsystem.integration;

import com.dralerix.loginsystem.LoginSystemPlugin;
import com.dralerix.loginsystem.auth.AuthManager;
import com.dralerix.loginsystem.auth.AuthSession;
import com.dralerix.loginsystem.auth.AuthState;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public final class MultiverseInventoriesIntegration {
    private final LoginSystemPlugin plugin;
    private final AuthManager authManager;
    /**
     * This is set only at the end of a successful register(). It stays false when the plugin is
     * absent or reflection fails.
     */
    private boolean active;

    public MultiverseInventoriesIntegration(LoginSystemPlugin plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @SuppressWarnings("unchecked")
    public void register() {
        Plugin multiverse = plugin.getServer().getPluginManager().getPlugin("Multiverse-Inventories");
        if (multiverse == null || !multiverse.isEnabled()) {
            plugin.getLogger().info("Multiverse-Inventories: not detected; standard inventory handling enabled.");
            return;
        }

        try {
            // The class is resolved by name through the Multiverse class loader, so this plugin
            // needs no compile-time link to it. Passing initialize=true runs its static setup now,
            // and failures surface as a LinkageError caught below.
            Class<?> rawEvent = Class.forName(
                    "org.mvplugins.multiverse.inventories.event.WorldChangeShareHandlingEvent",
                    true,
                    multiverse.getClass().getClassLoader());
            // This check runs before the unchecked cast, so a class that is not an Event fails
            // here rather than at registration.
            if (!Event.class.isAssignableFrom(rawEvent)) {
                throw new IllegalStateException("WorldChangeShareHandlingEvent is not a Bukkit Event");
            }
            Class<? extends Event> eventClass = (Class<? extends Event>) rawEvent;
            final Method getPlayer = eventClass.getMethod("getPlayer");
            final Method setCancelled = eventClass.getMethod("setCancelled", boolean.class);
            // Bukkit requires a Listener as the registration owner, so this one is empty and all
            // the logic lives in the executor.
            Listener listener = new Listener() {
            };
            EventExecutor executor = (ignored, event) -> {
                try {
                    Player player = (Player) getPlayer.invoke(event);
                    AuthSession session = authManager.session(player);
                    // Players with no session pass through untouched, as do authenticated ones;
                    // only sessions in any other state get the event cancelled.
                    if (session == null || session.state() == AuthState.AUTHENTICATED) return;
                    // Bloqueo defensivo: mientras el jugador no esté autenticado, Multiverse-Inventories
                    // no puede aplicar un share handling que reemplace inventario/vida/ubicación.
                    setCancelled.invoke(event, true);
                } catch (ReflectiveOperationException | ClassCastException ex) {
                    // A reflective failure on one event is logged and leaves that event
                    // uncancelled.
                    plugin.getLogger().warning("Could not handle Multiverse-Inventories auth event: " + ex.getMessage());
                }
            };
            // HIGHEST priority runs after most other listeners, and ignoreCancelled=true skips
            // events that are already cancelled.
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass, listener, EventPriority.HIGHEST, executor, plugin, true);
            active = true;
            plugin.getLogger().info("Multiverse-Inventories integration enabled: auth inventory switching is protected.");
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().warning("Multiverse-Inventories detected, but its integration could not be registered: " + e.getMessage());
        }
    }

    public boolean isActive() {
        return active;
    }
}
