// Stand-in for Multiverse-Inventories' event, fired by the stand-in server when a player changes world.
package org.mvplugins.multiverse.inventories.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class WorldChangeShareHandlingEvent extends PlayerEvent implements Cancellable {
    public WorldChangeShareHandlingEvent(Player player) { super(player); }
}
