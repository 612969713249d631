// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Unlike Paper's Player, this stub does not extend HumanEntity or Entity.
 */
public interface Player extends CommandSender, OfflinePlayer {
    PlayerInventory getInventory();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    InetSocketAddress getAddress();

    void kick(Component reason);

    void kickPlayer(String reason);
}
