/*
 * Drives each player's login lifecycle. On join it snapshots and clears the inventory, moves the
 * player to the auth lobby and stores an AuthSession keyed by UUID, then looks up the account on a
 * fixed worker pool. register, login, changePassword and unregister check their input on the
 * calling thread, claim the session's single operation slot, and do database and hashing work on
 * the pool. Results reach the player through main-thread tasks (send, kick, authenticate), each of
 * which first checks that the player is still online. authenticate restores the inventory and
 * marks the session AUTHENTICATED, while remove and shutdown restore the inventories of players
 * who never finished.
 */
package com.dralerix.loginsystem.auth;

import com.dralerix.loginsystem.LoginSystemPlugin;
import com.dralerix.loginsystem.database.Database;
import com.dralerix.loginsystem.database.UserRecord;
import com.dralerix.loginsystem.security.PasswordHasher;
import com.dralerix.loginsystem.util.Messages;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class AuthManager {
    private final LoginSystemPlugin plugin;
    private final Database database;
    private final Messages messages;
    private final PasswordHasher hasher;
    /**
     * Read and written from both the main thread and worker threads. A player has an entry only
     * after handleJoin created one.
     */
    private final Map<UUID, AuthSession> sessions = new ConcurrentHashMap<>();
    private final ExecutorService executor;

    public AuthManager(LoginSystemPlugin plugin, Database database, Messages messages, PasswordHasher hasher) {
        this.plugin = plugin;
        this.database = database;
        this.messages = messages;
        this.hasher = hasher;
        // The thread count comes from settings.auth-threads with a default of 2. A configured 0 or
        // a negative value becomes 1.
        int threads = Math.max(1, plugin.getConfig().getInt("settings.auth-threads", 2));
        this.executor = Executors.newFixedThreadPool(threads, task -> {
            Thread t = new Thread(task, "LoginSystem-Auth");
            // Daemon threads do not keep the JVM alive if the pool is never shut down.
            t.setDaemon(true);
            return t;
        });
    }

    public void handleJoin(Player player, boolean bedrock) {
        if (!plugin.getConfig().getBoolean("settings.enabled", true)) return;
        boolean javaEnabled = plugin.getConfig().getBoolean("java.enabled", false);
        boolean bedrockEnabled = plugin.getConfig().getBoolean("bedrock.enabled", true);
        // Returning here creates no session, so a Java player is not held back when java.enabled
        // is false.
        if (!bedrock && !javaEnabled) return;

        // The inventory is snapshotted before the teleport and cleared after it, so a per-world
        // inventory manager saves the full inventory for the world being left. The session is stored
        // before the async lookup, so the player is already in a waiting state when it starts.
        AuthSession session = new AuthSession(AuthState.WAITING_FOR_LOGIN);
        session.inventorySnapshot(InventorySnapshot.capture(player));
        sessions.put(player.getUniqueId(), session);
        sendToAuthLobby(player);
        player.getInventory().clear();

        runAsync(() -> {
            try {
                UserRecord user = database.findByUuid(player.getUniqueId());
                // The player may have left while the lookup ran. In that case nothing more is
                // done.
                if (!player.isOnline()) return;
                // A Bedrock player whose platform is disabled still has a session and falls
                // through to the password flow below.
                boolean platformEnabled = bedrock ? bedrockEnabled : javaEnabled;
                boolean autoRegister = plugin.getConfig().getBoolean(bedrock ? "bedrock.auto-register" : "java.auto-register", false);
                boolean autoLogin = plugin.getConfig().getBoolean(bedrock ? "bedrock.auto-login" : "java.auto-login", false);

                // For example, a Bedrock player with bedrock.enabled and bedrock.auto-login true
                // but auto-register false and no record is moved to WAITING_FOR_REGISTER.
                if (platformEnabled && autoLogin) {
                    if (user == null) {
                        if (!autoRegister) {
                            session.state(AuthState.WAITING_FOR_REGISTER);
                            send(player, "register-required");
                            return;
                        }
                        // The auto-created record has a null password hash. If auto-login is later
                        // turned off, the check below sends this player to register, and register
                        // then sets the hash on the existing row.
                        user = new UserRecord(player.getUniqueId(), player.getName(), null, bedrock ? "BEDROCK" : "JAVA", Instant.now(), null, getIp(player));
                        database.createUser(user);
                    }
                    database.updateLogin(player.getUniqueId(), getIp(player));
                    authenticate(player, bedrock ? "bedrock-auto-login" : "java-auto-login");
                    return;
                }
                // The state is set explicitly because the auto-login path may not have run. Only a
                // stored hash makes the account loginable.
                if (user != null && user.passwordHash() != null) {
                    session.state(AuthState.WAITING_FOR_LOGIN);
                    send(player, "login-required");
                } else {
                    session.state(AuthState.WAITING_FOR_REGISTER);
                    send(player, "register-required");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error while loading " + player.getName() + ": " + e.getMessage());
                kick(player, "Database error. Please try again later.");
            }
        });
    }

    public void register(Player player, String password, String confirmation) {
        if (!plugin.getConfig().getBoolean("settings.enabled", true)) return;
        AuthSession session = session(player);
        // A missing session is answered as already logged in.
        if (session == null || session.state() == AuthState.AUTHENTICATED) {
            send(player, "already-logged-in");
            return;
        }
        // The checks run cheapest first: confirmation match, then length, then the operation slot.
        // A second register sent while one is running is ignored without a message.
        if (!password.equals(confirmation)) {
            send(player, "passwords-different");
            return;
        }
        if (!validPassword(player, password)) return;
        if (!session.beginOperation()) return;

        runAsync(() -> {
            try {
                UserRecord existing = database.findByUuid(player.getUniqueId());
                // The record is re-read on the worker. An account with a hash is refused, and a
                // hashless row from auto-registration is updated rather than inserted again.
                if (existing != null && existing.passwordHash() != null) {
                    send(player, "account-exists");
                    return;
                }
                // This record is built even when a row exists, but in that branch only its hash is
                // used.
                UserRecord newUser = new UserRecord(player.getUniqueId(), player.getName(), hasher.hash(password), isBedrock(player) ? "BEDROCK" : "JAVA", Instant.now(), null, getIp(player));
                if (existing == null) {
                    database.createUser(newUser);
                } else {
                    database.updatePassword(player.getUniqueId(), newUser.passwordHash());
                }
                database.updateLogin(player.getUniqueId(), getIp(player));
                authenticate(player, "registered");
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error while registering " + player.getName() + ": " + e.getMessage());
                send(player, "not-logged-in");
            } finally {
                // The slot is released on every path, including the early return above.
                session.endOperation();
            }
        });
    }

    public void login(Player player, String password) {
        if (!plugin.getConfig().getBoolean("settings.enabled", true)) return;
        AuthSession session = session(player);
        if (session == null || session.state() == AuthState.AUTHENTICATED) {
            send(player, "already-logged-in");
            return;
        }
        // Only WAITING_FOR_LOGIN accepts a password. A player still waiting to register is told to
        // register.
        if (session.state() != AuthState.WAITING_FOR_LOGIN) {
            send(player, "register-required");
            return;
        }
        if (!session.beginOperation()) return;

        runAsync(() -> {
            try {
                UserRecord user = database.findByUuid(player.getUniqueId());
                // Short-circuiting skips verify when there is no record or no hash.
                boolean valid = user != null && user.passwordHash() != null && hasher.verify(password, user.passwordHash());
                if (!valid) {
                    // Failures count per session and are never reset here. With the default
                    // maximum of 5, the fifth wrong password schedules a kick. Rejoining builds a
                    // new session starting at 0.
                    int attempts = session.incrementAttempts();
                    send(player, "wrong-password");
                    int max = plugin.getConfig().getInt("settings.max-login-attempts", 5);
                    if (attempts >= max) {
                        kick(player, "Demasiados intentos fallidos.");
                    }
                    return;
                }
                database.updateLogin(player.getUniqueId(), getIp(player));
                authenticate(player, "logged-in");
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error while logging in " + player.getName() + ": " + e.getMessage());
                send(player, "not-logged-in");
            } finally {
                session.endOperation();
            }
        });
    }

    /**
     * Requires AUTHENTICATED and, unlike login, does not consult settings.enabled. The new
     * password's length is checked before the old password is verified.
     */
    public void changePassword(Player player, String oldPassword, String newPassword) {
        AuthSession session = session(player);
        if (session == null || session.state() != AuthState.AUTHENTICATED) {
            send(player, "not-logged-in");
            return;
        }
        if (!validPassword(player, newPassword)) return;
        if (!session.beginOperation()) return;
        runAsync(() -> {
            try {
                UserRecord user = database.findByUuid(player.getUniqueId());
                if (user == null || !hasher.verify(oldPassword, user.passwordHash())) {
                    send(player, "wrong-password");
                    return;
                }
                database.updatePassword(player.getUniqueId(), hasher.hash(newPassword));
                send(player, "password-changed");
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error while changing password " + player.getName() + ": " + e.getMessage());
                send(player, "database-error");
            } finally {
                session.endOperation();
            }
        });
    }

    /**
     * The whole account is removed only after the current password verifies.
     */
    public void unregister(Player player, String password) {
        AuthSession session = session(player);
        if (session == null || session.state() != AuthState.AUTHENTICATED) {
            send(player, "not-logged-in");
            return;
        }
        if (!session.beginOperation()) return;
        runAsync(() -> {
            try {
                UserRecord user = database.findByUuid(player.getUniqueId());
                if (user == null || user.passwordHash() == null || !hasher.verify(password, user.passwordHash())) {
                    send(player, "wrong-password");
                    return;
                }
                database.deleteUser(player.getUniqueId());
                // The session is dropped before the kick, so the kick task finds no session and a
                // later remove has nothing to restore.
                sessions.remove(player.getUniqueId());
                send(player, "account-deleted");
                kick(player, "Cuenta eliminada. Vuelve a entrar para registrarte de nuevo.");
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error while unregistering " + player.getName() + ": " + e.getMessage());
                send(player, "database-error");
            } finally {
                session.endOperation();
            }
        });
    }

    public boolean isAuthenticated(Player player) {
        AuthSession session = sessions.get(player.getUniqueId());
        return session != null && session.state() == AuthState.AUTHENTICATED;
    }

    public AuthSession session(Player player) { return sessions.get(player.getUniqueId()); }

    /**
     * A row without a password hash still counts as registered.
     */
    public boolean isRegistered(UUID uuid) throws SQLException {
        return database.findByUuid(uuid) != null;
    }

    public String platform(Player player) { return isBedrock(player) ? "BEDROCK" : "JAVA"; }

    /**
     * Only unauthenticated sessions need restoring, because authenticate has already returned the
     * inventory of authenticated ones.
     */
    public void remove(Player player) {
        AuthSession session = sessions.remove(player.getUniqueId());
        if (session != null && session.state() != AuthState.AUTHENTICATED) {
            restoreInventory(player, session);
            cancelTimeout(session);
        }
    }

    public void authenticate(Player player, String messageKey) {
        // Runs on the main thread. The session is null if the player left or unregistered in the
        // meantime.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            AuthSession session = session(player);
            if (session == null) return;
            // The boss bar is hidden before cancelTimeout clears its reference.
            if (session.timeoutBossBar() != null) {
                player.hideBossBar(session.timeoutBossBar());
            }
            cancelTimeout(session);
            restoreInventory(player, session);
            if (plugin.hasMultiverseInventories()) {
                session.inventorySnapshot(null);
            }
            // The state changes on the main thread only after the inventory is back.
            session.state(AuthState.AUTHENTICATED);
            player.sendMessage(messages.get(messageKey));
            showWelcomeTitle(player);
        });
    }

    /**
     * The lobby title is shown on every path, including when the lobby is disabled or the teleport
     * fails.
     */
    private void sendToAuthLobby(Player player) {
        if (!plugin.getConfig().getBoolean("auth-lobby.enabled", true)) {
            showAuthLobbyTitle(player);
            return;
        }
        Location lobby = plugin.getAuthLobbyLocation();
        if (lobby == null) {
            plugin.getLogger().warning("Auth Lobby is enabled but no valid spawn has been configured. Use /authadmin setspawn.");
            showAuthLobbyTitle(player);
            return;
        }
        // A failed teleport is only logged, and the player stays with a cleared inventory.
        if (!player.teleport(lobby)) {
            plugin.getLogger().warning("Could not teleport " + player.getName() + " to the Auth Lobby.");
        }
        showAuthLobbyTitle(player);
    }

    private void showAuthLobbyTitle(Player player) {
        if (!plugin.getConfig().getBoolean("auth-lobby.show-title", true)) {
            return;
        }
        player.showTitle(Title.title(
            messages.title("auth-lobby-title"),
            messages.title("auth-lobby-subtitle"),
            Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(3000), Duration.ofMillis(500))));
    }

    private void showWelcomeTitle(Player player) {
        if (!plugin.getConfig().getBoolean("auth-lobby.show-welcome-title", true)) {
            return;
        }
        player.showTitle(Title.title(
            messages.title("welcome-title"),
            messages.title("welcome-subtitle"),
            Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(3500), Duration.ofMillis(1000))));
    }

    /**
     * Either outcome clears the snapshot, so a second call does nothing.
     */
    private void restoreInventory(Player player, AuthSession session) {
        InventorySnapshot snapshot = session.inventorySnapshot();
        if (snapshot == null) {
            return;
        }
        // With a per-world inventory manager and the lobby enabled, a snapshot from another world
        // is dropped and left to that manager. For example, a snapshot from world whose owner is
        // now in the lobby world is discarded, while without a manager it is restored in place.
        if (plugin.hasWorldInventoryManager()
            && plugin.getConfig().getBoolean("auth-lobby.enabled", true)
            && !snapshot.worldName().equals(player.getWorld().getName())) {
            session.inventorySnapshot(null);
            return;
        }
        snapshot.restore(player);
        session.inventorySnapshot(null);
    }

    /**
     * -1 marks that no task is scheduled. The boss bar reference is cleared but the bar is not
     * hidden here.
     */
    private void cancelTimeout(AuthSession session) {
        int taskId = session.timeoutTaskId();
        if (taskId >= 0) {
            Bukkit.getScheduler().cancelTask(taskId);
            session.timeoutTaskId(-1);
        }
        if (session.timeoutBossBar() != null) {
            session.timeoutBossBar(null);
        }
    }

    /**
     * Does nothing for authenticated or untracked players.
     */
    public void handleTimeout(Player player) {
        AuthSession session = session(player);
        if (session == null || session.state() == AuthState.AUTHENTICATED) {
            return;
        }
        cancelTimeout(session);
        kick(player, messages.get("auth-timeout"));
    }

    /**
     * Both bounds are inclusive. With the defaults, lengths 6 and 64 pass while 5 and 65 are
     * rejected.
     */
    private boolean validPassword(Player player, String password) {
        int min = plugin.getConfig().getInt("settings.min-password-length", 6);
        int max = plugin.getConfig().getInt("settings.max-password-length", 64);
        if (password.length() < min) { send(player, "password-too-short"); return false; }
        if (password.length() > max) { send(player, "password-too-long"); return false; }
        return true;
    }

    /**
     * Without Floodgate, every player is reported as Java.
     */
    private boolean isBedrock(Player player) {
        return plugin.getFloodgateApi() != null && plugin.getFloodgateApi().isFloodgatePlayer(player.getUniqueId());
    }

    /**
     * Returns null when the address is unavailable, and that null is what gets stored.
     */
    private String getIp(Player player) {
        if (player.getAddress() != null && player.getAddress().getAddress() != null) {
            return player.getAddress().getAddress().getHostAddress();
        }
        return null;
    }

    private void runAsync(Runnable task) { executor.execute(task); }

    /**
     * Worker threads can call this because the message is delivered in a main-thread task.
     */
    private void send(Player player, String key) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) player.sendMessage(messages.get(key));
        });
    }

    /**
     * A plain string reason is wrapped in a text component. The countdown is cancelled before the
     * player is disconnected.
     */
    private void kick(Player player, String reason) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            AuthSession session = session(player);
            if (session != null) cancelTimeout(session);
            player.kick(Component.text(reason));
        });
    }

    private void kick(Player player, Component reason) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            AuthSession session = session(player);
            if (session != null) cancelTimeout(session);
            player.kick(reason);
        });
    }

    /**
     * Waiting players get their inventory back and lose their countdown before the executor stops,
     * and the sessions are let go. shutdownNow interrupts running tasks and discards queued ones.
     */
    public void shutdown() {
        // Only online players are restored. Sessions of anyone else are simply cleared with the
        // map.
        for (Player player : Bukkit.getOnlinePlayers()) {
            AuthSession session = sessions.get(player.getUniqueId());
            if (session != null && session.state() != AuthState.AUTHENTICATED) {
                restoreInventory(player, session);
                if (session.timeoutBossBar() != null) {
                    player.hideBossBar(session.timeoutBossBar());
                }
                cancelTimeout(session);
            }
        }
        sessions.clear();
        executor.shutdownNow();
    }
}
