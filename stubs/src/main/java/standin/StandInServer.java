// Stand-in for the Paper 1.20.4 server (MythicDungeons tests and console host): the server itself, not Paper code.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** An in-memory server: a main world "world", players by name, plugins, events and ticks. */
public class StandInServer implements Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();

    /** Starts in a server folder, with the main world and an enabled WorldEdit plugin. */
    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        createWorld("world");
        WorldEditPlugin worldEdit = new WorldEditPlugin();
        worldEdit.init(this, "WorldEdit", new File(folder, "plugins/WorldEdit"), null, List.of());
        pluginManager.enablePlugin(worldEdit);
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Refuses while a player is in the world; else calls WorldUnloadEvent and, unless a listener cancels it, removes the world and the entities in it. */
    public boolean unloadWorld(World world) {
        // Paper never unloads the main overworld and returns false for it, but this stub unloads
        // "world" like any other world.
        if (world.getEntities().stream().anyMatch(e -> e instanceof Player)
                || pluginManager.callEvent(new WorldUnloadEvent(world)).isCancelled()) {
            return false;
        }
        if (!worlds.remove(world.getName(), world)) {
            return false;
        }
        world.getEntities().stream().filter(e -> !(e instanceof Player)).forEach(Entity::remove);
        return true;
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        // This stub matches the name case-sensitively, unlike Paper's getPlayerExact, which
        // ignores case.
        Player player = players.get(name);
        return player != null && player.isOnline() ? player : null;
    }

    /** The player of that name, who joins (PlayerJoinEvent) if he is not online. */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, n -> new Player(n, worlds.get("world").getSpawnLocation()));
        if (!player.isOnline()) {
            player.setOnline(true);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    /** Calls PlayerRespawnEvent and brings the player back where it says. */
    public void respawn(Player player) {
        Location at = pluginManager.callEvent(new PlayerRespawnEvent(player, worlds.get("world").getSpawnLocation())).getRespawnLocation();
        player.respawn(at);
    }

    /** Runs a command line (without the slash) as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled() ? javaPlugin.getCommand(label) : null;
            if (command == null) {
                continue;
            }
            try {
                if (!command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage("Usage: /" + label);
                }
            } catch (RuntimeException ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "Command /" + line + " failed", ex);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Disables every plugin and lets the async work they left finish. */
    public void shutdown() {
        pluginManager.getPlugins().forEach(pluginManager::disablePlugin);
        scheduler.awaitAsync();
    }
}
