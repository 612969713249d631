/*
 * Runs the player authentication commands, with one executor serving login, register,
 * changepassword and unregister. It chooses the action by the registered command name, not by the
 * alias typed. It checks only the sender type and the argument count, then passes the raw
 * arguments to the matching AuthManager method.
 */
package com.dralerix.loginsystem.command;

import com.dralerix.loginsystem.LoginSystemPlugin;
import com.dralerix.loginsystem.auth.AuthManager;
import com.dralerix.loginsystem.util.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AuthCommand implements CommandExecutor {
    private final LoginSystemPlugin plugin;
    private final AuthManager auth;
    private final Messages messages;

    public AuthCommand(LoginSystemPlugin plugin, AuthManager auth, Messages messages) {
        this.plugin = plugin;
        this.auth = auth;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused because each AuthManager call here takes a Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.get("only-player"));
            return true;
        }
        // command.getName() maps every alias to the same case. A name not listed falls through and
        // still returns true.
        switch (command.getName().toLowerCase()) {
            case "login" -> {
                // Argument counts must match exactly, so a password containing a space arrives as
                // two words and gets the hint message instead.
                if (args.length != 1) {
                    player.sendMessage(messages.get("login-required"));
                    return true;
                }
                auth.login(player, args[0]);
            }
            case "register" -> {
                if (args.length != 2) {
                    player.sendMessage(messages.get("register-required"));
                    return true;
                }
                auth.register(player, args[0], args[1]);
            }
            case "changepassword" -> {
                if (args.length != 2) {
                    player.sendMessage(messages.get("not-logged-in"));
                    return true;
                }
                auth.changePassword(player, args[0], args[1]);
            }
            case "unregister" -> {
                if (args.length != 1) {
                    player.sendMessage(messages.get("not-logged-in"));
                    return true;
                }
                auth.unregister(player, args[0]);
            }
        }
        return true;
    }
}
