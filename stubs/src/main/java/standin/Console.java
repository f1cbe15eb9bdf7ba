// Stand-in for the Paper 1.20.4 server (MythicDungeons tests and console host): the server itself, not Paper code.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The console host: loads the plugin jar named on the command line, enables it, reads a script from standard input
 * up to its end or "stop", lets the players it names join, then runs one action per line (see README.md).
 */
public class Console {
    private final StandInServer server;
    private final boolean realTime;

    /** realTime: each tick of "wait" takes 50 ms, as on a server. */
    public Console(StandInServer server, boolean realTime) {
        this.server = server;
        this.realTime = realTime;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        if (args.length < 1) {
            System.err.println("Usage: java -jar server-standin.jar PLUGIN.jar [SERVER_FOLDER]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "server"));
        PluginLoader.load(server, new File(args[0]));
        Console console = new Console(server, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        List<String> script = new ArrayList<>();
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            script.add(line);
        }
        console.joinPlayers(script);
        for (String line : script) {
            console.execute(line);
        }
        server.shutdown();
    }

    /** Every player who heads a line of the script joins, in order, before the first line runs. */
    public void joinPlayers(List<String> script) {
        for (String line : script) {
            String name = line.trim().split("\\s+")[0];
            if (!name.isEmpty() && !name.startsWith("#") && !name.equals("wait") && !name.equals("op")) {
                server.join(name);
            }
        }
    }

    public void execute(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        if (words[0].equals("wait")) {
            for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                if (realTime) {
                    Thread.sleep(50);
                }
                server.tick(1);
            }
            return;
        }
        if (words[0].equals("op")) {
            // Unlike Paper's op command, this makes an offline player join first, firing
            // PlayerJoinEvent.
            server.join(words[1]).setOp(true);
            return;
        }
        // Any action line makes an offline player join again, with PlayerJoinEvent, even after
        // quit; on Paper a player joins only by connecting.
        Player player = server.join(words[0]);
        String action = line.trim().substring(words[0].length()).trim();
        if (action.startsWith("/")) {
            server.dispatch(player, action.substring(1));
            return;
        }
        switch (words.length > 1 ? words[1] : "") {
            case "hit" -> hit(player, words);
            case "open" -> {
                Block block = words.length > 4
                        ? player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]))
                        : player.getWorld().nearestBlock(player.getLocation(), Material.CHEST, Material.TRAPPED_CHEST);
                if (block == null) {
                    System.out.println("No chest in " + player.getWorld().getName());
                } else {
                    // Only the event is fired: unlike Paper, where an uncancelled right-click on a
                    // chest opens its inventory, nothing opens here unless a listener opens one.
                    server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
                }
            }
            case "use" -> {
                Player target = server.getPlayerExact(words[2]);
                if (target != null) {
                    server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, target));
                }
            }
            case "click" -> click(player, Integer.parseInt(words[2]));
            case "move" -> {
                Location to = player.getLocation().add(Double.parseDouble(words[2]), 0, Double.parseDouble(words[3]));
                if (!server.getPluginManager().callEvent(new PlayerMoveEvent(player, player.getLocation(), to)).isCancelled()) {
                    player.teleport(to);
                }
            }
            case "respawn" -> server.respawn(player);
            case "quit" -> server.quit(player);
            case "where" -> System.out.printf("[%s] at %s, health %.1f%n", player.getName(), player.getLocation(), player.getHealth());
            case "inv" -> player.getInventory().getContents().stream().filter(item -> item != null)
                    .forEach(item -> System.out.println("[" + player.getName() + "] has " + item));
            default -> System.out.println("Unknown action: " + line);
        }
    }

    private void hit(Player player, String[] words) {
        LivingEntity target = server.getPlayerExact(words[2]);
        if (words[2].equals("boss")) {
            for (Entity entity : player.getWorld().getEntities()) {
                if (entity.hasMetadata("md_boss") && entity instanceof LivingEntity boss) {
                    target = boss;
                }
            }
        }
        if (target == null) {
            System.out.println("No target " + words[2] + " in " + player.getWorld().getName());
            return;
        }
        target.damage(words.length > 3 ? Double.parseDouble(words[3]) : 5.0, player);
    }

    /** A click that no listener cancels takes the item out of the open inventory. */
    private void click(Player player, int slot) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            System.out.println("[" + player.getName() + "] has no inventory open");
            return;
        }
        ItemStack item = open.getItem(slot);
        if (!server.getPluginManager().callEvent(new InventoryClickEvent(player, open, slot)).isCancelled() && item != null) {
            open.setItem(slot, null);
            // Unlike Paper, which puts a clicked item on the cursor, it goes straight into the
            // player's inventory; the leftover map is ignored, so when that inventory is full the
            // item is gone from both.
            player.getInventory().addItem(item);
        }
    }
}
