// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
        Bukkit.getServer().getPluginManager().unregisterAll(plugin);
    }
}
