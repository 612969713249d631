/*
 * Boots the login system by merging the bundled config.yml defaults into the saved file and then
 * wiring the services in order: database, optional Floodgate hook, password hasher, AuthManager,
 * world-inventory integration, commands and the event listener. initialize is shared by onEnable
 * and reloadRuntime, and reloadRuntime tears down the listeners, the AuthManager and the database
 * before calling it. If the database fails to start, the plugin disables itself and nothing after
 * the database is wired in that call. The class also reads and writes the auth lobby location
 * under the auth-lobby config keys.
 */
package com.dralerix.loginsystem;

import com.dralerix.loginsystem.auth.AuthManager;
import com.dralerix.loginsystem.command.AdminCommand;
import com.dralerix.loginsystem.command.AuthCommand;
import com.dralerix.loginsystem.database.Database;
import com.dralerix.loginsystem.database.JdbcDatabase;
import com.dralerix.loginsystem.integration.MultiverseInventoriesIntegration;
import com.dralerix.loginsystem.listener.AuthListener;
import com.dralerix.loginsystem.security.PasswordHasher;
import com.dralerix.loginsystem.util.Messages;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

public final class LoginSystemPlugin extends JavaPlugin {
    private Database database;
    private AuthManager authManager;
    private Messages messages;
    private FloodgateApi floodgateApi;
    private MultiverseInventoriesIntegration multiverseInventoriesIntegration;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs after saveDefaultConfig so that a file already on disk gains any new keys.
        // reloadConfig then makes getConfig reflect the merged file.
        updateConfigDefaults();
        reloadConfig();
        initialize();
    }

    /**
     * copyDefaults only fills paths missing from the user's file, so existing values survive. Any
     * failure is logged and enabling continues with the unmerged config.
     */
    private void updateConfigDefaults() {
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                getLogger().warning("Bundled config.yml not found; configuration migration skipped.");
                return;
            }
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
            getConfig().setDefaults(defaults);
            getConfig().options().copyDefaults(true);
            saveConfig();
        } catch (Exception e) {
            getLogger().warning("Could not update config.yml defaults: " + e.getMessage());
        }
    }

    /**
     * Messages is built before the database so that it exists even when the database step returns
     * early.
     */
    private void initialize() {
        messages = new Messages(getConfig());
        try {
            database = new JdbcDatabase(this);
            database.initialize();
        } catch (Exception e) {
            getLogger().severe("Could not initialize database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Reset on every call so that a reload after Floodgate is removed does not keep the old
        // handle.
        floodgateApi = null;
        if (getServer().getPluginManager().getPlugin("floodgate") != null) {
            try {
                // Catching Throwable also covers linkage errors raised while the API class loads,
                // not only exceptions.
                floodgateApi = FloodgateApi.getInstance();
            } catch (Throwable t) {
                getLogger().warning("Floodgate detected but its API could not be initialized: " + t.getMessage());
            }
        }

        // 600000 iterations are used when the key is absent.
        int iterations = getConfig().getInt("settings.pbkdf2-iterations", 600000);
        authManager = new AuthManager(this, database, messages, new PasswordHasher(iterations));
        multiverseInventoriesIntegration = new MultiverseInventoriesIntegration(this, authManager);
        multiverseInventoriesIntegration.register();

        AuthCommand authCommand = new AuthCommand(this, authManager, messages);
        // One AuthCommand instance serves all four commands. A command that getCommand cannot find
        // returns null and is skipped.
        for (String command : new String[] {"login", "register", "changepassword", "unregister"}) {
            PluginCommand pluginCommand = getCommand(command);
            if (pluginCommand != null) {
                pluginCommand.setExecutor(authCommand);
            }
        }
        PluginCommand adminCommand = getCommand("authadmin");
        if (adminCommand != null) {
            adminCommand.setExecutor(new AdminCommand(this, authManager, messages));
        }

        // Registered last, after the AuthManager it depends on exists.
        getServer().getPluginManager().registerEvents(new AuthListener(this, authManager, messages), this);
        getLogger().info("LoginSystem enabled. Database: " + getConfig().getString("database.type", "sqlite"));
        getLogger().info("Floodgate API: " + (floodgateApi != null ? "available" : "not available"));
    }

    /**
     * Listeners are unregistered first so that the old listener stops acting on the AuthManager
     * about to be shut down. The first reloadConfig reads the file so the defaults merge into what
     * is on disk, and the second picks up the saved merge.
     */
    public void reloadRuntime() {
        HandlerList.unregisterAll(this);
        reloadConfig();
        updateConfigDefaults();
        reloadConfig();
        // shutdown gives waiting players their inventories back and clears every session before
        // the manager is replaced.
        if (authManager != null) authManager.shutdown();
        multiverseInventoriesIntegration = null;
        if (database != null) database.close();
        initialize();
    }

    public void deleteUser(UUID uuid) throws SQLException {
        database.deleteUser(uuid);
    }

    public FloodgateApi getFloodgateApi() { return floodgateApi; }

    public boolean hasMultiverseInventories() {
        return multiverseInventoriesIntegration != null && multiverseInventoriesIntegration.isActive();
    }

    /**
     * AuthManager uses this to decide whether a snapshot taken in another world should be dropped
     * rather than restored.
     */
    public boolean hasWorldInventoryManager() {
        return hasMultiverseInventories() || hasMyWorlds();
    }

    /**
     * Accepts either of two plugin names.
     */
    public boolean hasMyWorlds() {
        return getServer().getPluginManager().getPlugin("My_Worlds") != null
            || getServer().getPluginManager().getPlugin("MyWorlds") != null;
    }

    /**
     * Returns the configured Auth Lobby location, or null if disabled or missing.
     */
    public Location getAuthLobbyLocation() {
        // A disabled lobby yields null, and so does a missing world name or an unloaded world.
        if (!getConfig().getBoolean("auth-lobby.enabled", true)) {
            return null;
        }
        String worldName = getConfig().getString("auth-lobby.world", "world");
        if (worldName == null || worldName.isBlank()) {
            return null;
        }
        World world = getServer().getWorld(worldName);
        if (world == null) {
            return null;
        }
        double x = getConfig().getDouble("auth-lobby.x", 0.5);
        // Only y falls back to the world's spawn height. For example, with no y key and spawn at
        // 64, the lobby is x 0.5, y 64, z 0.5, which are block-centre coordinates.
        double y = getConfig().getDouble("auth-lobby.y", world.getSpawnLocation().getY());
        double z = getConfig().getDouble("auth-lobby.z", 0.5);
        float yaw = (float) getConfig().getDouble("auth-lobby.yaw", 0.0);
        float pitch = (float) getConfig().getDouble("auth-lobby.pitch", 0.0);
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Returns false for a null or worldless location. Otherwise it writes all six keys and saves
     * immediately, leaving auth-lobby.enabled unchanged.
     */
    public boolean setAuthLobbyLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        getConfig().set("auth-lobby.world", location.getWorld().getName());
        getConfig().set("auth-lobby.x", location.getX());
        getConfig().set("auth-lobby.y", location.getY());
        getConfig().set("auth-lobby.z", location.getZ());
        getConfig().set("auth-lobby.yaw", location.getYaw());
        getConfig().set("auth-lobby.pitch", location.getPitch());
        saveConfig();
        return true;
    }

    @Override
    public void onDisable() {
        // The null checks matter because initialize may have returned before these fields were
        // assigned.
        if (authManager != null) authManager.shutdown();
        if (database != null) database.close();
    }
}
