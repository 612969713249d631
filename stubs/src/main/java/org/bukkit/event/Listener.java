// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.event;

public interface Listener {
}
