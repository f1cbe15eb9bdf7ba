/*
 * Routes each /dungeon subcommand typed by a player to the instance, loot, boss or storage
 * managers and reports the outcome in chat. onCommand dispatches on the first argument.
 * handleAdmin dispatches on the second argument after a permission check. Each handler checks its
 * own argument count before reading fixed positions. The leaderboard is fetched asynchronously,
 * and its reply is sent back through the server scheduler. onTabComplete follows the same argument
 * positions and offers subcommands, enum names or online player names filtered by what has been
 * typed.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.MythicDungeons;
import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.boss.BossType;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.data.LeaderboardEntry;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.loot.LootRarity;
import com.example.mythicdungeons.party.PartySystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Main executor and tab-completer for /dungeon subcommands.
 */
public class DungeonCommandHandler implements CommandExecutor, TabCompleter {
    private final MythicDungeons plugin;
    private final InstanceManager instanceManager;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;
    private final LootManager lootManager;
    private final BossManager bossManager;

    public DungeonCommandHandler(MythicDungeons plugin,
                                 InstanceManager instanceManager,
                                 PartySystem partySystem,
                                 DataStorage dataStorage,
                                 LootManager lootManager,
                                 BossManager bossManager) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        this.lootManager = lootManager;
        this.bossManager = bossManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused because every handler needs a Player to message
        // and act on.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use dungeon commands.");
            return true;
        }

        // No arguments shows help, as does any unknown subcommand in the switch below.
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Locale.ROOT keeps lowercasing the same on every server locale, so the case labels match
        // regardless of system language.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> handleCreate(player, args);
            case "enter" -> handleEnter(player, args);
            case "leave" -> handleLeave(player);
            case "list" -> handleList(player);
            case "shop" -> lootManager.openShop(player);
            case "leaderboard" -> handleLeaderboard(player, args);
            case "admin" -> handleAdmin(player, args);
            default -> sendHelp(player);
        }

        // Returns true on every path, so Bukkit never prints the plugin.yml usage text; handlers
        // send their own usage messages instead.
        return true;
    }

    private void handleCreate(Player player, String[] args) {
        // Tier defaults to NOVICE when omitted. Any third argument other than the word hard, in
        // any letter case, means normal mode.
        DungeonTier tier = args.length >= 2 ? DungeonTier.fromString(args[1]) : DungeonTier.NOVICE;
        boolean hardMode = args.length >= 3 && args[2].equalsIgnoreCase("hard");
        instanceManager.requestCreateDungeon(player, tier, hardMode);
    }

    private void handleEnter(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon enter <instanceId>");
            return;
        }

        // Success or failure is taken only from the boolean that enterInstance returns; the id is
        // passed exactly as typed.
        boolean entered = instanceManager.enterInstance(player, args[1]);
        if (entered) {
            player.sendMessage(ChatColor.GREEN + "Entered dungeon instance " + args[1]);
        } else {
            player.sendMessage(ChatColor.RED + "Could not enter that instance.");
        }
    }

    private void handleLeave(Player player) {
        boolean left = instanceManager.leaveInstance(player);
        if (left) {
            player.sendMessage(ChatColor.YELLOW + "You left the dungeon instance.");
        } else {
            player.sendMessage(ChatColor.RED + "You are not inside a dungeon instance.");
        }
    }

    private void handleList(Player player) {
        List<DungeonInstance> instances = instanceManager.getActiveInstances();
        // Shows the current instance count against the configured cap, then prints one line per
        // instance.
        player.sendMessage(ChatColor.GOLD + "Active instances: " + instances.size() + "/" + instanceManager.getMaxActiveInstances());

        for (DungeonInstance instance : instances) {
            // Only the first eight characters of the party id's string form are shown.
            player.sendMessage(ChatColor.YELLOW + instance.getInstanceId()
                    + ChatColor.GRAY + " | Tier " + instance.getTier().name()
                    + " | Party " + instance.getPartyId().toString().substring(0, 8)
                    + " | Time " + instance.getElapsedSeconds() + "s");
        }

        player.sendMessage(ChatColor.GRAY + "Queue size: " + instanceManager.getQueueSize());
    }

    private void handleLeaderboard(Player player, String[] args) {
        DungeonTier tier = args.length >= 2 ? DungeonTier.fromString(args[1]) : DungeonTier.NOVICE;
        // Number of rows requested from storage, taken from config key leaderboard.topSize with a
        // default of 10.
        int limit = plugin.getConfig().getInt("leaderboard.topSize", 10);

        player.sendMessage(ChatColor.GOLD + "Loading leaderboard for " + tier.name() + "...");

        // The storage future may complete off the main server thread, so runTask moves the message
        // sending back onto the main thread.
        dataStorage.getLeaderboardAsync(tier, limit).thenAccept(entries -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (entries.isEmpty()) {
                player.sendMessage(ChatColor.GRAY + "No leaderboard entries yet.");
                return;
            }

            player.sendMessage(ChatColor.GOLD + "Top " + entries.size() + " - " + tier.name());
            for (LeaderboardEntry entry : entries) {
                // Here the party id is a String of unknown length, so Math.min keeps substring
                // from failing on ids shorter than eight characters.
                player.sendMessage(ChatColor.YELLOW + "#" + entry.getRank() + ChatColor.WHITE + " Party "
                        + entry.getPartyId().substring(0, Math.min(8, entry.getPartyId().length()))
                        + ChatColor.GRAY + " - " + entry.getCompletionTime() + "s");
            }
        }));
    }

    private void handleAdmin(Player player, String[] args) {
        // Every admin subcommand sits behind the single mythicdungeons.admin permission.
        if (!player.hasPermission("mythicdungeons.admin")) {
            player.sendMessage(ChatColor.RED + "You do not have permission.");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin <create|setboss|clearinstances|reload|giveloot>");
            return;
        }

        // args[0] is admin, so the admin action is args[1] and its parameters start at args[2].
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> adminCreateRoom(player, args);
            case "setboss" -> adminSetBoss(player, args);
            case "clearinstances" -> {
                instanceManager.clearAllInstances();
                player.sendMessage(ChatColor.GREEN + "All active instances were cleared.");
            }
            case "reload" -> {
                plugin.reloadPluginState();
                player.sendMessage(ChatColor.GREEN + "MythicDungeons reloaded.");
            }
            case "giveloot" -> adminGiveLoot(player, args);
            default -> player.sendMessage(ChatColor.RED + "Unknown admin subcommand.");
        }
    }

    private void adminCreateRoom(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin create <tier> <schematic>");
            return;
        }

        DungeonTier tier = DungeonTier.fromString(args[2]);
        String schematic = args[3];

        // dungeons.yml is read from disk on each call, so changes made to the file since startup
        // are kept when it is saved. A missing tier path gives an empty list, which starts a new
        // pool.
        File file = new File(plugin.getDataFolder(), "dungeons.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        String path = "tiers." + tier.name() + ".roomPool";
        List<String> pool = cfg.getStringList(path);

        // Duplicates are rejected, so this command never adds the same schematic name to a tier
        // twice.
        if (!pool.contains(schematic)) {
            pool.add(schematic);
            cfg.set(path, pool);
            try {
                cfg.save(file);
                // The generator is reloaded only after a successful save; if saving throws, the
                // reload is skipped.
                plugin.getDungeonGenerator().reload();
                player.sendMessage(ChatColor.GREEN + "Added schematic " + schematic + " to tier " + tier.name());
            } catch (IOException ex) {
                player.sendMessage(ChatColor.RED + "Could not save dungeons.yml");
            }
        } else {
            player.sendMessage(ChatColor.YELLOW + "Schematic already in pool.");
        }
    }

    private void adminSetBoss(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin setboss <bossType>");
            return;
        }

        // A false result from spawnTestBoss is reported to the sender as not being inside an
        // active instance.
        BossType type = BossType.fromString(args[2]);
        if (bossManager.spawnTestBoss(player, type)) {
            player.sendMessage(ChatColor.GREEN + "Spawned test boss " + type.name());
        } else {
            player.sendMessage(ChatColor.RED + "Could not spawn boss. You must be inside an active instance.");
        }
    }

    private void adminGiveLoot(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin giveloot <player> <rarity>");
            return;
        }

        // getPlayerExact needs the full name, ignores letter case, and finds only online players.
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }

        LootRarity rarity = LootRarity.fromString(args[3]);
        // Loot is always built at the LEGENDARY tier, and only the rarity comes from the command.
        // The item goes to the target, not the sender.
        lootManager.giveItem(target, lootManager.createLootItemForPlayer(target.getUniqueId(), DungeonTier.LEGENDARY, rarity));
        player.sendMessage(ChatColor.GREEN + "Gave " + rarity.name() + " loot to " + target.getName());
    }

    /**
     * Help lists only the player commands; admin usage appears through handleAdmin.
     */
    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "Dungeon commands:");
        player.sendMessage(ChatColor.YELLOW + "/dungeon create <tier> [hard]");
        player.sendMessage(ChatColor.YELLOW + "/dungeon enter <instanceId>");
        player.sendMessage(ChatColor.YELLOW + "/dungeon leave");
        player.sendMessage(ChatColor.YELLOW + "/dungeon list");
        player.sendMessage(ChatColor.YELLOW + "/dungeon shop");
        player.sendMessage(ChatColor.YELLOW + "/dungeon leaderboard <tier>");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args.length counts the word still being typed, so length 1 completes the subcommand and
        // length 2 completes its first parameter.
        if (args.length == 1) {
            return filter(args[0], List.of("create", "enter", "leave", "list", "shop", "leaderboard", "admin"));
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("create")) {
            return filter(args[1], Arrays.stream(DungeonTier.values()).map(Enum::name).toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("leaderboard")) {
            return filter(args[1], Arrays.stream(DungeonTier.values()).map(Enum::name).toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return filter(args[1], List.of("create", "setboss", "clearinstances", "reload", "giveloot"));
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("create")) {
            return filter(args[2], Arrays.stream(DungeonTier.values()).map(Enum::name).toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("setboss")) {
            return filter(args[2], Arrays.stream(BossType.values()).map(Enum::name).toList());
        }

        // Offers online player names, matching the online-only lookup in adminGiveLoot.
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("giveloot")) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                names.add(online.getName());
            }
            return filter(args[2], names);
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("giveloot")) {
            return filter(args[3], Arrays.stream(LootRarity.values()).map(Enum::name).toList());
        }

        // Returning an empty list rather than null stops Bukkit from falling back to its default
        // player-name completion.
        return Collections.emptyList();
    }

    private List<String> filter(String prefix, List<String> values) {
        // Case-insensitive prefix match that keeps each value's own casing; for example, le offers
        // leave and leaderboard. A null prefix matches every value.
        String low = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();

        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(low)) {
                result.add(value);
            }
        }
        return result;
    }
}
