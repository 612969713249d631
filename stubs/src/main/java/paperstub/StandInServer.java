// Stand-in for the Paper server: loads one plugin jar, enables it and turns console lines into
// joins, commands, chat and moves. Placeholder plugins stand for floodgate, Multiverse-Inventories
// and My_Worlds by name only; with My_Worlds each world keeps its own player inventories.
package paperstub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.mvplugins.multiverse.inventories.event.WorldChangeShareHandlingEvent;
import org.yaml.snakeyaml.Yaml;

import net.kyori.adventure.text.Component;

public final class StandInServer implements Server {
    private final Path pluginPath;
    private final Path workDir;
    private final List<String> placeholders;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> seen = new ConcurrentHashMap<>();
    private final Map<String, ItemStack[]> worldInventories = new ConcurrentHashMap<>();
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final List<String> output = new ArrayList<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Every record is prefixed [LoginSystem], even one from a placeholder plugin; Bukkit's
            // plugin logger uses each plugin's own name.
            print("[" + record.getLevel() + "] [LoginSystem] " + record.getMessage()
                    + (record.getThrown() != null ? " " + record.getThrown() : ""));
        }

        @Override public void flush() { }
        @Override public void close() { }
    };
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public void sendMessage(Component message) { sendMessage(StandInPlayer.plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private String pluginName;
    private int awaited;

    /** The plugin is a jar or a classes folder; its data folder is plugins/NAME under workDir. */
    public StandInServer(Path pluginPath, Path workDir, List<String> worldNames, List<String> placeholders, PrintStream out) {
        this.pluginPath = pluginPath;
        this.workDir = workDir;
        this.placeholders = placeholders;
        this.out = out;
        (worldNames.isEmpty() ? List.of("world") : worldNames).forEach(name -> worlds.put(name, new World(name)));
    }

    /** Usage: PLUGIN_JAR [--world NAME]... [--plugin NAME]...; console lines come from standard input. */
    public static void main(String[] args) throws Exception {
        List<String> worldNames = new ArrayList<>();
        List<String> plugins = new ArrayList<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            (args[i].equals("--plugin") ? plugins : worldNames).add(args[i + 1]);
        }
        StandInServer server = new StandInServer(Path.of(args[0]), Path.of(""), worldNames, plugins, System.out);
        server.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) server.console(line);
        server.stop();
    }

    public void start() { thread.start(); }

    /** Queues a console line for the server thread. */
    public void console(String line) { input.add(line); }

    /** Stops as the stop line does, and waits for the plugin to be disabled. */
    public void stop() throws InterruptedException {
        console("stop");
        thread.join();
    }

    /** Waits for a printed line containing the text, after the line the last await matched. */
    public synchronized String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (int i = awaited; i < output.size(); i++) {
                if (output.get(i).contains(text)) {
                    awaited = i + 1;
                    return output.get(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("Not printed: " + text + "\nOutput:\n" + String.join("\n", output));
            wait(left);
        }
    }

    public synchronized List<String> output() { return new ArrayList<>(output); }

    synchronized void print(String line) {
        output.add(line);
        out.println(line);
        notifyAll();
    }

    public boolean isBedrock(UUID uuid) { return bedrock.contains(uuid); }

    boolean isOp(String name) { return ops.contains(name.toLowerCase()); }

    private void run() {
        Bukkit.setServer(this);
        try {
            loadPlugins();
            // One console line a tick, then the tasks due, 20 ticks a second.
            for (boolean running = true; running; ) {
                long next = System.nanoTime() + 50_000_000;
                String line = input.poll();
                try {
                    running = line == null || handle(line);
                } catch (RuntimeException e) {
                    print("Cannot run console line '" + line + "': " + e);
                }
                scheduler.tick();
                TimeUnit.NANOSECONDS.sleep(next - System.nanoTime());
            }
        } catch (Exception e) {
            print("Server error: " + e);
        }
        JavaPlugin plugin = (JavaPlugin) pluginManager.getPlugin(pluginName);
        if (plugin != null) {
            print("Disabling " + pluginName);
            pluginManager.disablePlugin(plugin);
        }
        print("Server stopped");
    }

    @SuppressWarnings("unchecked")
    private void loadPlugins() throws Exception {
        for (String name : placeholders) {
            JavaPlugin placeholder = new JavaPlugin() { };
            placeholder.init(this, name, workDir.resolve("plugins").resolve(name).toFile(), logHandler);
            pluginManager.enablePlugin(placeholder);
        }
        URLClassLoader loader = new URLClassLoader(new java.net.URL[] {pluginPath.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        pluginName = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, pluginName, workDir.resolve("plugins").resolve(pluginName).toFile(), logHandler);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, settings) -> commands.put(name, new PluginCommand(name, (String) settings.get("usage"), plugin)));
        print("Loading " + pluginName);
        pluginManager.enablePlugin(plugin);
    }

    /** Handles one console line on the server thread; false for stop. */
    private boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 1 ? line.trim().substring(words[0].length()).trim() : "";
        switch (words[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "join" -> join(words[1], words.length > 2 && words[2].equals("bedrock"));
            case "op" -> {
                ops.add(words[1].toLowerCase());
                print("Made " + words[1] + " a server operator");
            }
            case "quit" -> {
                StandInPlayer player = online.get(words[1].toLowerCase());
                if (player != null) quit(player);
            }
            default -> {
                if (words[0].startsWith("/")) {
                    // Console commands fire no event here; Bukkit fires ServerCommandEvent first,
                    // which may change or cancel them.
                    dispatch(console, line.trim().substring(1));
                    return true;
                }
                StandInPlayer player = online.get(words[0].toLowerCase());
                if (player == null || words.length < 2) print("No such player or action: " + line);
                else act(player, words, rest);
            }
        }
        return true;
    }

    private void act(StandInPlayer player, String[] words, String rest) {
        String name = player.getName();
        switch (words[1]) {
            case "chat" -> {
                String text = rest.substring(4).trim();
                // Fired on the server thread, while Paper fires this chat event asynchronously.
                boolean cancelled = pluginManager.callEvent(new AsyncPlayerChatEvent(player, text)).isCancelled();
                print(cancelled ? name + " chat cancelled" : "<" + name + "> " + text);
            }
            case "move" -> {
                Location from = player.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
                if (pluginManager.callEvent(new PlayerMoveEvent(player, from, to)).isCancelled()) {
                    print(name + " move cancelled");
                } else {
                    player.setLocation(to);
                    print(name + " moved to " + to);
                }
            }
            case "interact" -> print(pluginManager.callEvent(new PlayerInteractEvent(player)).isCancelled()
                    ? name + " interact cancelled" : name + " interacted");
            case "world" -> {
                World world = worlds.get(words[2]);
                if (world == null) {
                    print("No such world: " + words[2]);
                    return;
                }
                // No PlayerChangedWorldEvent is fired, which Paper fires after a player ends up in
                // another world.
                changeWorld(player, world);
                player.setLocation(world.getSpawnLocation());
                print(name + " changed world to " + world.getName());
                if (pluginManager.getPlugin("Multiverse-Inventories") != null) {
                    boolean cancelled = pluginManager.callEvent(new WorldChangeShareHandlingEvent(player)).isCancelled();
                    print("Multiverse-Inventories: share handling " + (cancelled ? "cancelled" : "applied") + " for " + name);
                }
            }
            case "give" -> {
                ItemStack item = new ItemStack(words[2].toUpperCase(), words.length > 3 ? Integer.parseInt(words[3]) : 1);
                if (player.getInventory().addItem(item)) print("Gave " + item + " to " + name);
            }
            case "inv" -> print(name + " inventory: " + Arrays.stream(player.getInventory().getContents())
                    .filter(item -> item != null).map(ItemStack::toString).toList());
            default -> {
                if (!words[1].startsWith("/")) {
                    print("No such action: " + words[1]);
                    return;
                }
                PlayerCommandPreprocessEvent event = pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, rest));
                if (event.isCancelled()) print(name + " command cancelled: " + rest);
                else dispatch(player, event.getMessage().substring(1));
            }
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            print("[SEVERE] Unhandled exception executing command '" + parts[0] + "': " + e);
        }
    }

    private void join(String name, boolean fromBedrock) {
        // A second join with an online name is refused; Paper instead kicks the player already
        // online under that name.
        if (online.containsKey(name.toLowerCase())) {
            print(name + " is already online");
            return;
        }
        StandInPlayer previous = seen.get(name.toLowerCase());
        UUID uuid = getOfflinePlayer(name).getUniqueId();
        StandInPlayer player = new StandInPlayer(this, name, uuid, previous, worlds.values().iterator().next().getSpawnLocation());
        if (fromBedrock) bedrock.add(uuid);
        else bedrock.remove(uuid);
        online.put(name.toLowerCase(), player);
        seen.put(name.toLowerCase(), player);
        print(name + " joined the game" + (fromBedrock ? " (Bedrock)" : ""));
        // Only the join event fires; Paper fires AsyncPlayerPreLoginEvent and PlayerLoginEvent
        // before it, and either can refuse the player.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** With My_Worlds, the inventory is saved for the world left and the one kept for the world entered is loaded. */
    void changeWorld(StandInPlayer player, World to) {
        World from = player.getWorld();
        if (from == to || pluginManager.getPlugin("My_Worlds") == null) return;
        worldInventories.put(player.getName() + "@" + from.getName(), player.getInventory().getContents());
        player.getInventory().setContents(worldInventories.getOrDefault(player.getName() + "@" + to.getName(), new ItemStack[0]));
    }

    void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOffline();
        online.remove(player.getName().toLowerCase());
        print(player.getName() + " left the game");
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * Names match case-sensitively here; Paper lowercases the name before looking the world up.
     */
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** A player seen before, online or not; else an unknown name that has never played. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = seen.get(name.toLowerCase());
        if (player != null) return player;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return uuid; }
            @Override public boolean isOnline() { return false; }
            @Override public boolean hasPlayedBefore() { return false; }
            @Override public Player getPlayer() { return null; }
        };
    }
}
