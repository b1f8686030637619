// Stand-in for a Minecraft server, written for this project: it loads the plugin and acts out the
// lines that the README lists.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final StringBuffer output = new StringBuffer();
    private final CommandSender console = new CommandSender("console", output);
    public final JavaPlugin plugin;

    /** Loads and enables the plugin in folder/plugins/NAME/. */
    public Server(File folder) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(Server.class.getResourceAsStream("/plugin.yml")));
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.getName()), description);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        scheduler.finish();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** The online player of that name, who joins first when not online. */
    public Player getPlayer(String name) {
        // An unknown name joins as a new player in this stub, while Bukkit's getPlayer gives null
        // for a player who is not online.
        return players.computeIfAbsent(name, n -> new Player(n, output));
    }

    /** Acts out one line, waits for every task it started, and returns what was printed. */
    public String type(String line) throws Exception {
        if (line.startsWith("quit ")) {
            Player player = players.remove(line.substring(5));
            if (player != null) pluginManager.callEvent(new PlayerQuitEvent(player));
        } else {
            int colon = line.indexOf(": ");
            String name = line.substring(0, colon);
            String text = line.substring(colon + 2);
            boolean tab = name.startsWith("tab ");
            CommandSender sender = name.equals("console") ? console : getPlayer(tab ? name.substring(4) : name);
            if (text.startsWith("/")) {
                // A tab line keeps a trailing empty argument, as a real server does.
                String[] words = text.substring(1).split(" ", tab ? -1 : 0);
                PluginCommand command = commands.get(words[0]);
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                if (command == null) sender.sendMessage("Unknown command.");
                else if (tab) output.append(command.tabComplete(sender, words[0], args)).append('\n');
                else command.execute(sender, words[0], args);
            } else {
                // The chat event runs on the calling thread and an uncancelled message is printed;
                // Bukkit fires AsyncPlayerChatEvent for player chat off the main thread.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent((Player) sender, text);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) output.append("<" + name + "> " + text + "\n");
            }
        }
        scheduler.finish();
        String printed = output.toString();
        output.setLength(0);
        return printed;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) System.out.print(server.type(line));
            } catch (Exception e) {
                System.out.println("Could not act out: " + line + " (" + e + ")");
            }
        }
        System.exit(0);
    }
}
