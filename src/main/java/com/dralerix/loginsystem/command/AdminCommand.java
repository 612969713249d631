/*
 * Handles the admin command: after a permission check it dispatches on the first argument to
 * reload, setspawn, status or unregister, and each branch answers the sender with a configured
 * message. State is read and changed only through the plugin and the AuthManager passed in. Every
 * path returns true, so the server never prints its own usage text.
 */
package com.dralerix.loginsystem.command;

import com.dralerix.loginsystem.LoginSystemPlugin;
import com.dralerix.loginsystem.auth.AuthManager;
import com.dralerix.loginsystem.util.Messages;

import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AdminCommand implements CommandExecutor {
    private final LoginSystemPlugin plugin;
    private final AuthManager auth;
    private final Messages messages;

    public AdminCommand(LoginSystemPlugin plugin, AuthManager auth, Messages messages) {
        this.plugin = plugin;
        this.auth = auth;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument parsing, so senders without it learn
        // nothing about the subcommands.
        if (!sender.hasPermission("loginsystem.admin")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(messages.get("admin-usage"));
            return true;
        }
        // Subcommand names are matched regardless of case, and unknown names fall through to the
        // usage message.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // This runs before reloadRuntime, so anything that reads the plugin config during
                // that call sees the reloaded file.
                plugin.reloadConfig();
                plugin.reloadRuntime();
                sender.sendMessage(messages.get("admin-reloaded"));
            }
            case "setspawn" -> {
                // The lobby location is taken from the sender's own position, so console senders
                // are refused.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messages.get("only-player"));
                    return true;
                }
                if (plugin.setAuthLobbyLocation(player.getLocation())) {
                    sender.sendMessage(messages.get("auth-lobby-set"));
                } else {
                    sender.sendMessage(messages.get("auth-lobby-set-failed"));
                }
            }
            case "status" -> {
                if (args.length < 2) {
                    sender.sendMessage(messages.get("admin-usage"));
                    return true;
                }
                // getOfflinePlayer by name returns an object even for names the server has never
                // seen, so status reports on any name. Authenticated is true only when the player
                // is online and AuthManager says so, and platform falls back to UNKNOWN when the
                // player is offline.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                boolean authenticated = target.isOnline() && auth.isAuthenticated(target.getPlayer());
                boolean registered;
                try {
                    registered = auth.isRegistered(target.getUniqueId());
                } catch (SQLException e) {
                    sender.sendMessage("Database error: " + e.getMessage());
                    return true;
                }
                String platform = target.isOnline() ? auth.platform(target.getPlayer()) : "UNKNOWN";
                sender.sendMessage(messages.get("admin-status",
                        "{player}", target.getName(),
                        "{platform}", platform,
                        "{authenticated}", authenticated,
                        "{registered}", registered));
            }
            case "unregister" -> {
                if (args.length < 2) {
                    sender.sendMessage(messages.get("admin-usage"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                try {
                    // Because getOfflinePlayer never returns null, played-before and online status
                    // are what separate a known player from an unknown name.
                    if (!target.hasPlayedBefore() && !target.isOnline()) {
                        sender.sendMessage(messages.get("player-not-found"));
                        return true;
                    }
                    // The online player is kicked only after the deletion succeeds; an
                    // SQLException skips both the success message and the kick.
                    plugin.deleteUser(target.getUniqueId());
                    sender.sendMessage(messages.get("account-deleted"));
                    if (target.isOnline()) {
                        target.getPlayer().kickPlayer("Tu cuenta fue eliminada por un administrador.");
                    }
                } catch (SQLException e) {
                    sender.sendMessage("Database error: " + e.getMessage());
                }
            }
            default -> sender.sendMessage(messages.get("admin-usage"));
        }
        return true;
    }
}
