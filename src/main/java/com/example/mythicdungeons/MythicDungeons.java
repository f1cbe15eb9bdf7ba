/*
 * Plugin entry point that builds each dungeon subsystem in dependency order, links the pair that
 * need each other after construction, registers commands and listeners, then starts the party and
 * instance systems and a weekly reward timer. All startup runs in one try block, so any exception
 * is logged and the plugin disables itself instead of running half-built. Shutdown stops and
 * clears systems in a fixed order, null-checking each because startup may have failed before
 * assigning it. The getters and reloadPluginState expose and refresh the shared instances.
 */
package com.example.mythicdungeons;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.command.AliasCommandExecutor;
import com.example.mythicdungeons.command.DungeonCommandHandler;
import com.example.mythicdungeons.command.PartyCommandHandler;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.listener.BossEntityDeathListener;
import com.example.mythicdungeons.listener.BossTargetListener;
import com.example.mythicdungeons.listener.CombatDamageListener;
import com.example.mythicdungeons.listener.CombatHealListener;
import com.example.mythicdungeons.listener.DownedPlayerMoveListener;
import com.example.mythicdungeons.listener.DungeonChestListener;
import com.example.mythicdungeons.listener.DungeonProtectionListener;
import com.example.mythicdungeons.listener.PlayerDeathDungeonListener;
import com.example.mythicdungeons.listener.PlayerJoinListener;
import com.example.mythicdungeons.listener.PlayerQuitListener;
import com.example.mythicdungeons.listener.PlayerRespawnDungeonListener;
import com.example.mythicdungeons.listener.ReviveInteractListener;
import com.example.mythicdungeons.listener.ShopInventoryListener;
import com.example.mythicdungeons.listener.WorldUnloadProtectionListener;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicDungeons extends JavaPlugin {
    /**
     * Each subsystem is assigned once in onEnable and stays null if startup throws before reaching
     * its line; onDisable depends on that.
     */
    private DataStorage dataStorage; 
    private DifficultyScaler difficultyScaler;
    private DungeonGenerator dungeonGenerator;
    private PartySystem partySystem;
    private RewardCalculator rewardCalculator;
    private InstanceManager instanceManager;
    private LootManager lootManager;
    private BossManager bossManager;
    private CombatMechanics combatMechanics;

    @Override
    public void onEnable() {
        try {
            // Copies the bundled config.yml and the three data files into the data folder;
            // saveDefaultConfig and the false flag leave any existing copies untouched.
            saveDefaultConfig();
            saveResource("dungeons.yml", false);
            saveResource("bosses.yml", false);
            saveResource("loot.yml", false);

            dataStorage = new DataStorage(this);
            // Storage is set up first, before the subsystems that take it as a constructor
            // argument are built.
            dataStorage.initialize();

            difficultyScaler = new DifficultyScaler(this);
            dungeonGenerator = new DungeonGenerator(this);
            partySystem = new PartySystem(this, dataStorage);
            rewardCalculator = new RewardCalculator(this, dataStorage);
            // Each constructor receives only objects built on earlier lines, so this order cannot
            // be shuffled freely.
            instanceManager = new InstanceManager(this, dungeonGenerator, partySystem, dataStorage, rewardCalculator);
            lootManager = new LootManager(this, dataStorage);
            bossManager = new BossManager(this, difficultyScaler, lootManager, partySystem, instanceManager);
            combatMechanics = new CombatMechanics(this, instanceManager, partySystem, dataStorage);

            // Wire dependencies between systems
            partySystem.setInstanceManager(instanceManager);
            // BossManager needs InstanceManager in its constructor, so InstanceManager cannot get
            // BossManager the same way; this setter closes the cycle after both exist.
            instanceManager.setBossManager(bossManager);

            // Commands are registered before the systems start; a command missing from plugin.yml
            // throws IllegalStateException here, which the catch below turns into disabling the
            // plugin.
            registerCommands();
            registerListeners();

            partySystem.start();
            instanceManager.start();
            // One week in ticks at 20 per second: 7 × 24 × 60 × 60 × 20 = 12,096,000. The L
            // suffixes keep the arithmetic in long.
            long weekTicks = 7L * 24L * 60L * 60L * 20L;
            // The first run waits a full period, and the count starts over each time the plugin is
            // enabled, since scheduler tasks are not kept across restarts.
            Bukkit.getScheduler().runTaskTimer(this, rewardCalculator::applyWeeklyRewards, weekTicks, weekTicks);

            getLogger().info("MythicDungeons enabled.");
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Failed to enable MythicDungeons", ex);
            // Disabling here makes Bukkit call onDisable with some fields possibly still null.
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        try {
            // Guards against fields left unassigned by a failed onEnable.
            if (partySystem != null) {
                partySystem.stop();
            }
            if (instanceManager != null) {
                // The instance loop is stopped before instances are cleared, so no scheduled work
                // runs against instances being torn down.
                instanceManager.stop();
                instanceManager.clearAllInstances();
            }
            if (bossManager != null) {
                bossManager.clearBosses();
            }
            if (dataStorage != null) {
                // Storage is closed last, after every system that holds it has been stopped.
                dataStorage.close();
            }
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Error disabling MythicDungeons", ex);
        }
    }

    /**
     * Besides the two main commands, each alias is wrapped in an AliasCommandExecutor with a fixed
     * subcommand prefix, so the handler receives it as that subcommand. Every alias must also be
     * declared in plugin.yml or registration throws.
     */
    private void registerCommands() {
        DungeonCommandHandler dungeonHandler = new DungeonCommandHandler(this, instanceManager, partySystem, dataStorage, lootManager, bossManager);
        PartyCommandHandler partyHandler = new PartyCommandHandler(partySystem);

        registerCommand("dungeon", dungeonHandler);
        registerCommand("party", partyHandler);

        registerAlias("dcreate", dungeonHandler, "create");
        registerAlias("denter", dungeonHandler, "enter");
        registerAlias("dleave", dungeonHandler, "leave");
        registerAlias("dlist", dungeonHandler, "list");
        registerAlias("dshop", dungeonHandler, "shop");
        registerAlias("dleaderboard", dungeonHandler, "leaderboard");

        registerAlias("pcreate", partyHandler, "create");
        registerAlias("pinvite", partyHandler, "invite");
        registerAlias("paccept", partyHandler, "accept");
        registerAlias("pkick", partyHandler, "kick");
        registerAlias("pleave", partyHandler, "leave");
        registerAlias("pdisband", partyHandler, "disband");
        registerAlias("pinfo", partyHandler, "info");
        registerAlias("previve", partyHandler, "revive");
        // Although listed with the party aliases, mdadmin routes to the dungeon handler's admin
        // subcommand.
        registerAlias("mdadmin", dungeonHandler, "admin");
    }

    /**
     * getCommand returns null when the name is not declared in plugin.yml, which is treated as a
     * fatal startup error.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Command not defined: " + name);
        }
        command.setExecutor(executor);
        // A tab completer is attached only when the executor also implements TabCompleter.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    private void registerAlias(String alias, CommandExecutor delegate, String fixedPrefix) {
        PluginCommand command = getCommand(alias);
        if (command == null) {
            throw new IllegalStateException("Alias command not defined: " + alias);
        }
        // Alias commands get no tab completer of their own.
        command.setExecutor(new AliasCommandExecutor(delegate, fixedPrefix));
    }

    /**
     * Listeners are registered against this plugin, so Bukkit unregisters them when the plugin is
     * disabled.
     */
    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerQuitListener(partySystem, instanceManager), this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(dataStorage), this);
        Bukkit.getPluginManager().registerEvents(new DownedPlayerMoveListener(partySystem), this);
        Bukkit.getPluginManager().registerEvents(new ReviveInteractListener(partySystem), this);
        Bukkit.getPluginManager().registerEvents(new CombatDamageListener(combatMechanics, bossManager), this);
        Bukkit.getPluginManager().registerEvents(new CombatHealListener(combatMechanics), this);
        Bukkit.getPluginManager().registerEvents(new PlayerDeathDungeonListener(combatMechanics), this);
        Bukkit.getPluginManager().registerEvents(new PlayerRespawnDungeonListener(this, instanceManager, combatMechanics, partySystem), this);
        Bukkit.getPluginManager().registerEvents(new DungeonProtectionListener(instanceManager), this);
        Bukkit.getPluginManager().registerEvents(new DungeonChestListener(instanceManager, lootManager), this);
        Bukkit.getPluginManager().registerEvents(new ShopInventoryListener(lootManager), this);
        Bukkit.getPluginManager().registerEvents(new BossEntityDeathListener(bossManager), this);
        Bukkit.getPluginManager().registerEvents(new BossTargetListener(instanceManager, partySystem), this);
        Bukkit.getPluginManager().registerEvents(new WorldUnloadProtectionListener(instanceManager), this);
    }

    /**
     * Rereads config.yml first so subsystems that read plugin config see the new values; it
     * reloads settings only and does not re-register commands or restart timers. It assumes
     * onEnable succeeded, since every field is dereferenced without a null check.
     */
    public void reloadPluginState() {
        reloadConfig();
        difficultyScaler.reload();
        dungeonGenerator.reload();
        lootManager.reload();
        bossManager.reload();
        partySystem.reloadConfig();
        instanceManager.reloadConfig();
        combatMechanics.reloadConfig();
    }

    /**
     * The getters return the shared instances, which are null until onEnable reaches the matching
     * assignment.
     */
    public DungeonGenerator getDungeonGenerator() {
        return dungeonGenerator;
    }

    public LootManager getLootManager() {
        return lootManager;
    }

    public BossManager getBossManager() {
        return bossManager;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    public PartySystem getPartySystem() {
        return partySystem;
    }

    public DataStorage getDataStorage() {
        return dataStorage;
    }
}
