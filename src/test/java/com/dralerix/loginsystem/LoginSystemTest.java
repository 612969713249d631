/*
 * Runs the built plugin end to end. start writes a config.yml into a temporary plugins folder and
 * boots StandInServer with the worlds and the names given as placeholders. Each test then types
 * console lines and waits for the output it expects. Expected player lines are built from the
 * messages in the source config.yml, so a changed message text does not break them. Helpers read
 * the SQLite file and the player's inventory directly to check stored state, and AfterEach stops
 * any server a test created.
 */
package com.dralerix.loginsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dralerix.loginsystem.util.Messages;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import paperstub.StandInServer;

/**
 * Each job through the plugin as the stand-in server loads it from target/classes and as players
 * and the console type. Worlds: world and lobby.
 */
class LoginSystemTest {
    /**
     * Read from the source config.yml, so texts match the plugin's defaults; tests that override
     * messages.registered wait for the literal "Hecho" instead.
     */
    private static final Messages MESSAGES = new Messages(YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml")));

    /**
     * A fresh folder for each test, so no accounts.db or config is left over from an earlier test.
     */
    @TempDir
    Path dir;
    private StandInServer server;

    /** Settings are path, value pairs written into config.yml before the start. */
    private void start(String placeholders, Object... settings) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // A low iteration count keeps hashing quick, and a 3-second timeout lets the timeout test
        // end soon. These are set first so that the settings pairs can override them.
        config.set("settings.pbkdf2-iterations", 1000);
        config.set("settings.auth-timeout", 3);
        config.set("java.enabled", true);
        // Even indexes are paths and odd ones values: ("java.enabled", false, "auth-lobby.world",
        // "nowhere") sets two keys. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        // Saved before the server starts, so the plugin reads it when it enables.
        config.save(file("config.yml"));
        server = new StandInServer(Path.of("target/classes"), dir, List.of("world", "lobby"),
            placeholders.isEmpty() ? List.of() : List.of(placeholders.split(" ")), System.out);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test failed before creating a server.
        if (server != null) server.stop();
    }

    /**
     * Resolved inside the temporary folder, where the plugin keeps its files.
     */
    private File file(String name) { return dir.resolve("plugins/LoginSystem").resolve(name).toFile(); }

    private static String text(String key, Object... replacements) {
        // Plain text drops colours and formatting, so the result compares directly with output
        // lines. Replacements are key, value pairs, as in the admin-status check.
        return PlainTextComponentSerializer.plainText().serialize(MESSAGES.get(key, replacements));
    }

    private void type(String line) { server.console(line); }

    private String sees(String who, String key, Object... replacements) throws Exception {
        // Player lines appear as the name in brackets, a space, then the plain message.
        return server.await("[" + who + "] " + text(key, replacements));
    }

    private void register(String name) throws Exception {
        type("join " + name);
        // Waiting here makes sure the session exists before /register is typed.
        sees(name, "register-required");
        type(name + " /register secreto1 secreto1");
        sees(name, "registered");
    }

    /** Registered, holding a diamond, and joining again. */
    private void rejoinWithDiamond(String name) throws Exception {
        register(name);
        type(name + " give diamond");
        // Waiting for the give keeps the diamond in the inventory before the quit and the join
        // that follows.
        server.await("Gave DIAMOND");
        type("quit " + name);
        // No wait here; each caller waits for what it expects next.
        type("join " + name);
    }

    private List<String> inventory(String name) {
        // Empty slots are dropped and each item becomes its toString, for example "DIAMOND x1".
        return Arrays.stream(((Player) server.getOfflinePlayer(name)).getInventory().getContents())
            .filter(item -> item != null).map(Object::toString).toList();
    }

    private String storedHash(String name) throws Exception {
        // A second connection to the same SQLite file; a missing account gives null.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file("accounts.db"));
             PreparedStatement statement = connection.prepareStatement("SELECT password_hash FROM accounts WHERE username = ?")) {
            statement.setString(1, name);
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getString(1) : null;
        }
    }

    @Test
    void startMergesTheConfigAndStopGivesWaitingPlayersTheirInventory() throws Exception {
        // Besides the floodgate placeholder, one message is overridden, to show that a value set
        // in the file survives the merge.
        start("floodgate", "messages.registered", "Hecho");
        server.await("LoginSystem enabled. Database: sqlite");
        server.await("Floodgate API: available");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("config.yml"));
        assertEquals("Hecho", saved.getString("messages.registered", null));
        // database.type was never written by start, so its presence shows that missing defaults
        // were added.
        assertEquals("sqlite", saved.getString("database.type", null));
        type("join Steve");
        type("Steve /register secreto1 secreto1");
        server.await("[Steve] [LoginSystem] Hecho");
        type("Steve give diamond");
        type("quit Steve");
        type("join Steve");
        sees("Steve", "login-required");
        // The snapshot holds the diamond while Steve waits to log in.
        assertEquals(List.of(), inventory("Steve"));
        // Stopping the server with Steve still unauthenticated gives the diamond back.
        server.stop();
        assertEquals(List.of("DIAMOND x1"), inventory("Steve"));
        server.await("Server stopped");
    }

    @Test
    void unknownDatabaseTypeDisablesThePlugin() throws Exception {
        // The server is created before config.yml exists; only database.type is written, and start
        // is bypassed on purpose.
        server = new StandInServer(Path.of("target/classes"), dir, List.of(), List.of(), System.out);
        YamlConfiguration config = new YamlConfiguration();
        config.set("database.type", "postgres");
        config.save(file("config.yml"));
        server.start();
        server.await("Could not initialize database");
        type("/authadmin");
        // The command then gets PluginCommand's disabled-plugin reply instead of running.
        server.await("plugin is disabled");
        assertFalse(server.getPluginManager().getPlugin("LoginSystem").isEnabled());
    }

    @Test
    void joinSendsToTheLobbyAndKeepsTheInventoryAside() throws Exception {
        start("", "auth-lobby.world", "lobby");
        rejoinWithDiamond("Steve");
        // 0.5 64.0 0.5 is the spawn that World.getSpawnLocation gives every world.
        server.await("[Steve] teleported to lobby 0.5 64.0 0.5");
        server.await("[Steve] title: LOGIN SYSTEM");
        // 3s is the auth-timeout that start sets.
        server.await("[Steve] bossbar shown: Tiempo para autenticarte: 3s");
        sees("Steve", "login-required");
        assertEquals(List.of(), inventory("Steve"));
        type("Steve /login secreto1");
        sees("Steve", "logged-in");
        assertEquals(List.of("DIAMOND x1"), inventory("Steve"));
    }

    @Test
    void aWorldInventoryManagerKeepsTheItemsOfTheWorldLeftForTheLobby() throws Exception {
        // The diamond is given in world "world"; the join sends Steve to the lobby, and returning
        // to "world" after login must find it there.
        start("My_Worlds", "auth-lobby.world", "lobby");
        register("Steve");
        type("Steve world world");
        type("Steve give diamond");
        type("quit Steve");
        type("join Steve");
        type("Steve /login secreto1");
        sees("Steve", "logged-in");
        type("Steve world world");
        server.await("Steve changed world to world");
        assertEquals(List.of("DIAMOND x1"), inventory("Steve"));
    }

    @Test
    void bedrockPlayersGetASessionWhenJavaIsOff() throws Exception {
        // The lobby world "nowhere" is not among the server's worlds, which brings the setspawn
        // hint. With Java off, Steve gets no session, so his chat passes.
        start("floodgate", "java.enabled", false, "auth-lobby.world", "nowhere");
        type("join Alex bedrock");
        server.await("Use /authadmin setspawn");
        sees("Alex", "register-required");
        type("join Steve");
        type("Steve chat hola");
        server.await("<Steve> hola");
    }

    @Test
    void registerChecksThePasswordsAndStoresAHash() throws Exception {
        // "corta" is refused as too short under the default minimum, and "demasiadolarga" (14
        // characters) is over the limit of 10.
        start("", "settings.max-password-length", 10);
        type("join Steve");
        type("Steve /register secreto1 secreto2");
        sees("Steve", "passwords-different");
        type("Steve /register corta corta");
        sees("Steve", "password-too-short");
        type("Steve /register demasiadolarga demasiadolarga");
        sees("Steve", "password-too-long");
        type("Steve /register secreto1 secreto1");
        server.await("[Steve] bossbar hidden");
        sees("Steve", "registered");
        server.await("[Steve] title: ¡Bienvenido!");
        String hash = storedHash("Steve");
        assertNotNull(hash);
        assertNotEquals("secreto1", hash);
        type("quit Steve");
        type("join Steve");
        // The account exists from the first registration, so a second /register is refused.
        type("Steve /register otra123 otra123");
        sees("Steve", "account-exists");
    }

    @Test
    void loginRefusesWrongPasswordsAndKicksAtTheLimit() throws Exception {
        // With a limit of 2, one wrong password in the first session does not kick. After
        // rejoining, the second failure in the new session does.
        start("", "settings.max-login-attempts", 2);
        register("Steve");
        type("quit Steve");
        type("join Steve");
        type("Steve /login");
        sees("Steve", "login-required");
        type("Steve /login secreto2");
        sees("Steve", "wrong-password");
        type("Steve /login secreto1");
        sees("Steve", "logged-in");
        type("quit Steve");
        type("join Steve");
        type("Steve /login mala1");
        sees("Steve", "wrong-password");
        type("Steve /login mala2");
        server.await("[Steve] kicked: Demasiados intentos fallidos.");
    }

    @Test
    void autoLoginAndAutoRegisterPerPlatform() throws Exception {
        // Alex is a new Bedrock player, so bedrock.auto-login alone still leaves him to register.
        start("floodgate", "java.auto-login", true, "java.auto-register", true, "bedrock.auto-login", true);
        type("join Steve");
        sees("Steve", "java-auto-login");
        type("join Alex bedrock");
        sees("Alex", "register-required");
    }

    @Test
    void changedPasswordReplacesTheOldOne() throws Exception {
        start("");
        register("Steve");
        type("Steve /changepassword secreto1 nueva123");
        sees("Steve", "password-changed");
        type("quit Steve");
        type("join Steve");
        // The old password no longer matches the stored hash after the change.
        type("Steve /login secreto1");
        sees("Steve", "wrong-password");
        type("Steve /login nueva123");
        sees("Steve", "logged-in");
    }

    @Test
    void unregisterDeletesTheAccountAndKicks() throws Exception {
        start("");
        register("Steve");
        type("Steve /unregister mala123");
        sees("Steve", "wrong-password");
        type("Steve /unregister secreto1");
        sees("Steve", "account-deleted");
        // Any kick reason matches; only the kick itself is checked.
        server.await("[Steve] kicked:");
        assertNull(storedHash("Steve"));
    }

    @Test
    void unauthenticatedPlayersAreHeldBack() throws Exception {
        start("");
        type("join Steve");
        sees("Steve", "register-required");
        type("Steve /spawn");
        sees("Steve", "register-required");
        server.await("Steve command cancelled: /spawn");
        type("Steve chat hola");
        server.await("Steve chat cancelled");
        // A change of position is cancelled for a player who is not registered.
        type("Steve move 5 64 5");
        server.await("Steve move cancelled");
        // Steve joined at 0.5 64 0.5, so this move keeps his position and is not held back.
        type("Steve move 0.5 64 0.5");
        server.await("Steve moved to world 0.5 64.0 0.5");
        type("Steve interact");
        server.await("Steve interact cancelled");
        // Typed from the console, /login is refused because it needs a player.
        type("/login secreto1");
        server.await("[console] " + text("only-player"));
    }

    @Test
    void timeoutKicksOnlyThoseWhoDoNotLogIn() throws Exception {
        start("");
        type("join Alex");
        register("Steve");
        // Alex never registers and is kicked once the 3-second countdown runs out, while Steve
        // registered in time.
        server.await("[Alex] kicked: " + text("auth-timeout"));
        // Another 1.5 seconds without a kick for Steve shows that his countdown was cancelled.
        Thread.sleep(1500);
        assertFalse(server.output().stream().anyMatch(line -> line.startsWith("[Steve] kicked")));
    }

    @Test
    void quittingBeforeLoginGivesTheInventoryBack() throws Exception {
        start("");
        rejoinWithDiamond("Steve");
        type("quit Steve");
        server.await("Steve left the game");
        assertEquals(List.of("DIAMOND x1"), inventory("Steve"));
    }

    @Test
    void reloadRereadsTheConfigAndEndsOldCountdowns() throws Exception {
        start("");
        type("join Alex");
        sees("Alex", "register-required");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        // Removing the whole bedrock section checks that reload restores its defaults, as the
        // later check on bedrock.enabled shows.
        config.set("bedrock", null);
        config.set("messages.registered", "Hecho");
        config.save(file("config.yml"));
        type("/authadmin reload");
        // Reload hides the bar of the countdown that Alex already had.
        server.await("[Alex] bossbar hidden");
        server.await("[console] " + text("admin-reloaded"));
        assertEquals(true, YamlConfiguration.loadConfiguration(file("config.yml")).getBoolean("bedrock.enabled", false));
        type("join Steve");
        type("Steve /register secreto1 secreto1");
        server.await("[Steve] [LoginSystem] Hecho");
        // Alex would be close to the 3-second timeout by now; no kick shows that his old countdown
        // no longer runs.
        Thread.sleep(1000);
        assertFalse(server.output().stream().anyMatch(line -> line.startsWith("[Alex] kicked")));
    }

    @Test
    void setspawnMovesTheLobby() throws Exception {
        start("");
        register("Steve");
        type("op Steve");
        // setspawn takes Steve's current position, so the lobby moves to 10 70 -5 in world.
        type("Steve move 10 70 -5");
        type("Steve /authadmin setspawn");
        sees("Steve", "auth-lobby-set");
        assertEquals(10.0, YamlConfiguration.loadConfiguration(file("config.yml")).getDouble("auth-lobby.x", 0));
        type("join Alex");
        // A new player is sent to the position that was just set, not to the world spawn.
        server.await("[Alex] teleported to world 10.0 70.0 -5.0");
        type("/authadmin setspawn");
        server.await("[console] " + text("only-player"));
    }

    @Test
    void statusReportsPlatformAndState() throws Exception {
        start("");
        register("Steve");
        type("/authadmin status Steve");
        // The boolean replacements render as "true" in the expected text.
        server.await("[console] " + text("admin-status", "{player}", "Steve", "{platform}", "JAVA",
            "{authenticated}", true, "{registered}", true));
    }

    @Test
    void adminUnregisterDeletesKnownPlayersOnly() throws Exception {
        start("");
        register("Steve");
        // A name with no account gives player-not-found and deletes nothing.
        type("/authadmin unregister Nobody");
        server.await("[console] " + text("player-not-found"));
        type("/authadmin unregister Steve");
        server.await("[console] " + text("account-deleted"));
        server.await("[Steve] kicked:");
        assertNull(storedHash("Steve"));
    }

    @Test
    void authadminNeedsThePermissionAndASubcommand() throws Exception {
        start("");
        register("Steve");
        type("Steve /authadmin reload");
        sees("Steve", "no-permission");
        type("/authadmin");
        server.await("[console] " + text("admin-usage"));
    }

    @Test
    void multiverseShareHandlingWaitsForLogin() throws Exception {
        // With Multiverse-Inventories present, share handling is cancelled while Steve is
        // unauthenticated and applied once he has registered.
        start("Multiverse-Inventories");
        type("join Steve");
        type("Steve world lobby");
        server.await("share handling cancelled for Steve");
        type("Steve /register secreto1 secreto1");
        sees("Steve", "registered");
        type("Steve world world");
        server.await("share handling applied for Steve");
    }

    /** .ci/run sets LOGINSYSTEM_TEST_MYSQL to a MariaDB database that user loginsystem may use. */
    @Test
    void mysqlKeepsTheAccounts() throws Exception {
        String database = System.getenv("LOGINSYSTEM_TEST_MYSQL");
        // Skipped, not failed, when the variable is not set.
        assumeTrue(database != null);
        start("", "database.type", "mysql", "database.name", database,
            "database.username", "loginsystem", "database.password", "loginsystem");
        // "M" followed by up to 8 digits of the current time, so repeated runs against the same
        // database do not find an existing account.
        String name = "M" + System.currentTimeMillis() % 100000000;
        register(name);
        type("quit " + name);
        type("join " + name);
        type(name + " /login secreto1");
        sees(name, "logged-in");
    }
}
