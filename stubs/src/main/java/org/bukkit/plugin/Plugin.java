// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();
}
