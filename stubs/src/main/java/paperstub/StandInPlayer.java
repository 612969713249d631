// Stand-in for a player connected to the Paper server: what it is sent is printed as plain text.
package paperstub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final PlayerInventory inventory;
    private Location location;
    private volatile boolean online = true;

    /** A rejoining player keeps the inventory and the place of the previous visit. */
    StandInPlayer(StandInServer server, String name, UUID uuid, StandInPlayer previous, Location spawn) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = previous != null;
        this.inventory = previous != null ? previous.inventory : new PlayerInventory();
        this.location = previous != null ? previous.location : spawn;
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void print(String text) { server.print("[" + name + "] " + text); }

    void setOffline() { online = false; }

    void setLocation(Location location) { this.location = location; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    /**
     * Every permission is granted exactly when the name is an operator; Paper also grants
     * permissions whose default is true to everyone.
     */
    @Override public boolean hasPermission(String permission) { return server.isOp(name); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Location getLocation() { return location; }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always loopback port 25565, not the address the client connected from.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565); }

    @Override
    public boolean teleport(Location target) {
        // Fires no teleport event and always succeeds; on Paper a cancelled PlayerTeleportEvent
        // makes teleport return false.
        server.changeWorld(this, target.getWorld());
        location = target;
        print("teleported to " + target);
        return true;
    }

    @Override public void sendMessage(String message) { print(message); }
    @Override public void sendMessage(Component message) { print(plain(message)); }
    @Override public void showTitle(Title title) { print("title: " + plain(title.title()) + " / " + plain(title.subtitle())); }
    @Override public void showBossBar(BossBar bar) { print("bossbar shown: " + plain(bar.name())); }
    @Override public void hideBossBar(BossBar bar) { print("bossbar hidden: " + plain(bar.name())); }

    @Override
    public void kick(Component reason) {
        if (!online) return;
        print("kicked: " + plain(reason));
        server.quit(this);
    }

    @Override public void kickPlayer(String reason) { kick(Component.text(reason)); }
}
