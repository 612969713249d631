/*
 * Keeps accounts as rows of one accounts table. initialize opens the connection from config and
 * creates the table, findByUuid maps a row to a UserRecord, and every write passes positional
 * values to update. initialize must succeed before any other call, since each method uses the
 * connection it sets, and close sets that connection back to null.
 */
package com.dralerix.loginsystem.database;

import com.dralerix.loginsystem.LoginSystemPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Accounts in SQLite (a file in the data folder) or MySQL/MariaDB, through the drivers that Paper
 * ships. One connection is shared, so every method is synchronized: the auth executor threads call
 * them at once. Times are stored as epoch milliseconds.
 */
public final class JdbcDatabase implements Database {
    /**
     * IF NOT EXISTS lets initialize run on every start; a table that already exists is kept as it
     * is. Only password_hash, last_login and last_ip may be NULL.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS accounts ("
        + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
        + "username VARCHAR(64) NOT NULL, "
        + "password_hash VARCHAR(255), "
        + "platform VARCHAR(16) NOT NULL, "
        + "created_at BIGINT NOT NULL, "
        + "last_login BIGINT, "
        + "last_ip VARCHAR(45))";

    private final LoginSystemPlugin plugin;
    /**
     * Null until initialize succeeds, and null again after close.
     */
    private Connection connection;

    public JdbcDatabase(LoginSystemPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A database.type other than sqlite or mysql throws, which makes the plugin disable itself.
     */
    @Override
    public synchronized void initialize() throws SQLException {
        FileConfiguration config = plugin.getConfig();
        String type = config.getString("database.type", "sqlite");
        // The type is matched case-insensitively, so "MySQL" or "SQLite" in the config also work.
        switch (type.toLowerCase()) {
            case "sqlite" -> {
                // Makes the data folder when it is missing, so the file path below has a folder to
                // go in.
                plugin.getDataFolder().mkdirs();
                // A relative database.file resolves inside the data folder, so the default is
                // accounts.db there.
                File file = new File(plugin.getDataFolder(), config.getString("database.file", "accounts.db"));
                connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            }
            case "mysql" -> connection = DriverManager.getConnection(
                "jdbc:mysql://" + config.getString("database.host", "localhost") + ":"
                    + config.getInt("database.port", 3306) + "/" + config.getString("database.name", "loginsystem"),
                config.getString("database.username", "root"),
                config.getString("database.password", ""));
            // Thrown before any connection is opened, so close later finds the connection still
            // null.
            default -> throw new SQLException("Unknown database type: " + type);
        }
        // The table is created on the same connection that all later calls share.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(CREATE_TABLE);
        }
    }

    @Override
    public synchronized UserRecord findByUuid(UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT username, password_hash, platform, created_at, last_login, last_ip FROM accounts WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                // No row for the uuid gives null rather than an exception.
                if (!result.next()) return null;
                // The nullable time columns go through instant, so a NULL column becomes a null
                // Instant.
                return new UserRecord(uuid, result.getString("username"), result.getString("password_hash"),
                    result.getString("platform"), instant(result, "created_at"), instant(result, "last_login"),
                    result.getString("last_ip"));
            }
        }
    }

    @Override
    public void createUser(UserRecord user) throws SQLException {
        // The values follow the column list in order; a null createdAt or lastLogin becomes SQL
        // NULL through millis.
        update("INSERT INTO accounts (uuid, username, password_hash, platform, created_at, last_login, last_ip) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)",
            user.uuid().toString(), user.username(), user.passwordHash(), user.platform(),
            millis(user.createdAt()), millis(user.lastLogin()), user.lastIp());
    }

    @Override
    public void updateLogin(UUID uuid, String ip) throws SQLException {
        // The login time comes from this machine's clock at the moment of the call; a uuid with no
        // row changes nothing and raises no error.
        update("UPDATE accounts SET last_login = ?, last_ip = ? WHERE uuid = ?", System.currentTimeMillis(), ip, uuid.toString());
    }

    @Override
    public void updatePassword(UUID uuid, String passwordHash) throws SQLException {
        update("UPDATE accounts SET password_hash = ? WHERE uuid = ?", passwordHash, uuid.toString());
    }

    @Override
    public void deleteUser(UUID uuid) throws SQLException {
        // Deleting an unknown uuid removes nothing and does not throw.
        update("DELETE FROM accounts WHERE uuid = ?", uuid.toString());
    }

    /**
     * Safe before initialize and after a failed one, as onDisable then still calls it.
     */
    @Override
    public synchronized void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close the database: " + e.getMessage());
        }
        // Cleared even when close failed, so a second close returns at once.
        connection = null;
    }

    /**
     * The public write methods are not synchronized themselves and rely on this lock. JDBC
     * parameters count from 1, hence i + 1.
     */
    private synchronized void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Returns a boxed Long so that a null Instant stays null for setObject.
     */
    private static Long millis(Instant instant) {
        return instant == null ? null : instant.toEpochMilli();
    }

    private static Instant instant(ResultSet result, String column) throws SQLException {
        // getLong gives 0 for SQL NULL, so wasNull is checked; a last_login never set reads as 0
        // and becomes null, not 1970-01-01.
        long value = result.getLong(column);
        return result.wasNull() ? null : Instant.ofEpochMilli(value);
    }
}
