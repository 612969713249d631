// Stand-in for the Floodgate API: Bedrock players are those who joined the stand-in server as such.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;

import paperstub.StandInServer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() { return INSTANCE; }

    public boolean isFloodgatePlayer(UUID uuid) {
        return ((StandInServer) Bukkit.getServer()).isBedrock(uuid);
    }
}
