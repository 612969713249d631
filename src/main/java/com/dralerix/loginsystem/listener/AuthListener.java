package com.dralerix.loginsystem.listener;

import com.dralerix.loginsystem.LoginSystemPlugin;
import com.dralerix.loginsystem.auth.AuthManager;
import com.dralerix.loginsystem.auth.AuthSession;
import com.dralerix.loginsystem.auth.AuthState;
import com.dralerix.loginsystem.util.Messages;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Starts a session and its auth timeout on join, ends it on quit, and holds back players whose
 * session is not AUTHENTICATED. Players without a session pass untouched.
 */
public final class AuthListener implements Listener {
    private final LoginSystemPlugin plugin;
    private final AuthManager authManager;
    private final Messages messages;

    public AuthListener(LoginSystemPlugin plugin, AuthManager authManager, Messages messages) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.messages = messages;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        authManager.handleJoin(player, authManager.platform(player).equals("BEDROCK"));
        AuthSession session = authManager.session(player);
        // handleJoin stores the session at once; an auto-login later hides the bar and cancels the task.
        if (session != null) startTimeout(player, session);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        authManager.remove(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String command = event.getMessage().split(" ", 2)[0].toLowerCase();
        if (!command.equals("/login") && !command.equals("/register")) hold(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        hold(event.getPlayer(), event);
    }

    /**
     * Turning the head is not held back, only a change of position.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            hold(event.getPlayer(), event);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        hold(event.getPlayer(), event);
    }

    private void hold(Player player, Cancellable event) {
        AuthSession session = authManager.session(player);
        if (session == null || session.state() == AuthState.AUTHENTICATED) return;
        event.setCancelled(true);
        player.sendMessage(messages.get(session.state() == AuthState.WAITING_FOR_REGISTER ? "register-required" : "login-required"));
    }

    /**
     * A boss bar counts settings.auth-timeout seconds down; at zero AuthManager kicks the player.
     * The session keeps the bar and the task id, so authenticate and remove can end both.
     */
    private void startTimeout(Player player, AuthSession session) {
        int seconds = plugin.getConfig().getInt("settings.auth-timeout", 60);
        BossBar bar = BossBar.bossBar(messages.getRaw("auth-timeout-bossbar", "{seconds}", seconds),
            1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
        session.timeoutBossBar(bar);
        player.showBossBar(bar);
        int[] remaining = {seconds};
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            remaining[0]--;
            if (remaining[0] <= 0) {
                authManager.handleTimeout(player);
                return;
            }
            bar.name(messages.getRaw("auth-timeout-bossbar", "{seconds}", remaining[0]));
            bar.progress((float) remaining[0] / seconds);
        }, 20L, 20L).getTaskId();
        session.timeoutTaskId(taskId);
    }
}
