/*
 * Runs the lifecycle of dungeon instances: creation requests, entry and exit, completion, timeout
 * and teardown. A request runs at once when the active plus pending count is below the cap;
 * otherwise it waits in a FIFO queue that a repeating task drains one request per run. Creation
 * runs in a scheduler task that builds a world, generates the dungeon, registers the instance and
 * teleports the party. Two maps are shared by every path: instance id to instance, and player to
 * instance id. Closing removes the instance first, so repeated or delayed closes do nothing. Each
 * close clears player mappings, sends players in the instance world back to the main spawn, and
 * deletes the world folder.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.GeneratedDungeon;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class InstanceManager {

    private final JavaPlugin plugin;
    private final DungeonGenerator dungeonGenerator;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;
    private final RewardCalculator rewardCalculator;

    /**
     * Registered instances by id; an entry exists from successful creation until closeInstance
     * removes it.
     */
    private final Map<String, DungeonInstance> activeInstances;
    /**
     * Player UUID to instance id; leave, quit and close each remove entries, and a party's
     * emptiness is judged from these entries.
     */
    private final Map<UUID, String> playerInstance;
    /**
     * Waiting creation requests beyond the cap; a LinkedList, so every access synchronizes on the
     * queue itself.
     */
    private final Queue<CreateRequest> queue;
    /**
     * Parties whose world is still being built; counted against the cap and against duplicate
     * requests.
     */
    private final Set<UUID> pendingParties;

    /**
     * Set after construction and may stay null; every use checks for null first.
     */
    private BossManager bossManager;

    private int maxActiveInstances;
    private int timeoutMinutes;
    private String worldPrefix;

    /**
     * -1 means no task is scheduled; stop() relies on this to skip cancelling.
     */
    private int queueTaskId;

    private int cleanupTaskId;

    public InstanceManager(
        JavaPlugin plugin,
        DungeonGenerator dungeonGenerator,
        PartySystem partySystem,
        DataStorage dataStorage,
        RewardCalculator rewardCalculator
    ) {
        this.plugin = plugin;
        this.dungeonGenerator = dungeonGenerator;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        this.rewardCalculator = rewardCalculator;
        this.queueTaskId = -1;
        this.cleanupTaskId = -1;
        this.activeInstances = new ConcurrentHashMap<>();
        this.playerInstance = new ConcurrentHashMap<>();
        this.queue = new LinkedList<>();
        this.pendingParties = ConcurrentHashMap.newKeySet();
        // Loads limits now so the cap and timeout hold values before start() runs.
        reloadConfig();
    }

    public void setBossManager(BossManager bossManager) {
        this.bossManager = bossManager;
    }

    public void reloadConfig() {
        // Config values are floored: a cap of 0 becomes 1, and a timeout of 2 minutes becomes 5.
        this.maxActiveInstances = Math.max(1, plugin.getConfig().getInt("maxActiveInstances", 10));
        this.timeoutMinutes = Math.max(5, plugin.getConfig().getInt("instanceTimeoutMinutes", 60));
        this.worldPrefix = plugin.getConfig().getString("instanceWorldPrefix", "md_instance_");
    }

    /**
     * Cancels any running tasks first, so calling start twice never leaves duplicate repeating
     * tasks.
     */
    public synchronized void start() {
        stop();

        // Intervals are in ticks with floors of 40 and 100; at 20 ticks per second the defaults
        // check the queue every 5 s and timeouts every 10 s.
        int queueCheckTicks = Math.max(40, plugin.getConfig().getInt("cleanup.queueCheckTicks", 100));
        int instanceCheckTicks = Math.max(100, plugin.getConfig().getInt("cleanup.instanceCheckTicks", 200));

        queueTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin,
            this::processQueue,
            40L,
            queueCheckTicks
        );

        cleanupTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin,
            this::cleanupExpiredInstances,
            100L,
            instanceCheckTicks
        );
    }

    public synchronized void stop() {
        if (queueTaskId != -1) {
            Bukkit.getScheduler().cancelTask(queueTaskId);
            queueTaskId = -1;
        }
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }
    }

    /**
     * Reuses the leader's party or creates one, then checks leadership and duplicates before
     * either queueing the request or creating the world now.
     */
    public void requestCreateDungeon(Player leader, DungeonTier tier, boolean hardMode) {
        if (leader == null) {
            return;
        }

        Party party = partySystem.getParty(leader.getUniqueId());
        if (party == null) {
            party = partySystem.createParty(leader);
        }

        if (party == null) {
            leader.sendMessage("Could not create party for dungeon.");
            return;
        }

        if (!party.getLeader().equals(leader.getUniqueId())) {
            leader.sendMessage("Only the party leader can start a dungeon.");
            return;
        }

        // Checking pending parties too stops a second request while the first world is still being
        // generated.
        if (getInstanceByParty(party.getPartyId()) != null || pendingParties.contains(party.getPartyId())) {
            leader.sendMessage("Your party already has an active dungeon instance.");
            return;
        }

        // Example: with a cap of 10, 8 active and 2 pending, the request is queued instead of
        // created.
        if (activeInstances.size() + pendingParties.size() >= maxActiveInstances) {
            synchronized (queue) {
                queue.add(new CreateRequest(leader.getUniqueId(), party.getPartyId(), tier, hardMode));
            }
            leader.sendMessage("All dungeon instances are currently busy. Your party was queued.");
            return;
        }

        createInstanceNow(party, tier, hardMode, leader);
    }

    /**
     * Takes at most one request per run. A request is dropped, not re-queued, if its party is
     * gone, its leader is offline, or the party already has or is building an instance.
     */
    private void processQueue() {
        if (activeInstances.size() + pendingParties.size() >= maxActiveInstances) {
            return;
        }

        CreateRequest request;
        synchronized (queue) {
            request = queue.poll();
        }

        if (request == null) {
            return;
        }

        Party party = partySystem.getPartyById(request.partyId);
        if (party == null) {
            return;
        }

        // The leader is resolved by UUID here because the request stores no Player object.
        Player leader = Bukkit.getPlayer(request.leaderId);
        if (leader == null || !leader.isOnline() || getInstanceByParty(party.getPartyId()) != null
                || pendingParties.contains(party.getPartyId())) {
            return;
        }

        createInstanceNow(party, request.tier, request.hardMode, leader);
    }

    /**
     * Builds the world, dungeon and instance inside a scheduled task; the party sits in
     * pendingParties from here until the finally block.
     */
    private void createInstanceNow(Party party, DungeonTier tier, boolean hardMode, Player leader) {
        // The id is the first 8 characters of a random UUID, and the world name appends it to the
        // configured prefix.
        String instanceId = UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
        String worldName = worldPrefix + instanceId;

        // Until the task registers the instance, the party counts against the checks and the cap
        pendingParties.add(party.getPartyId());
        // runTask runs the body on the server's main thread on a later tick, so this method
        // returns before the world exists.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                WorldCreator creator = new WorldCreator(worldName);
                creator.type(WorldType.NORMAL);
                creator.generateStructures(false);
                World world = creator.createWorld();

                // The finally block still runs on this early return, so the party leaves the
                // pending set.
                if (world == null) {
                    leader.sendMessage("Failed to create instance world.");
                    return;
                }

                // Mob spawning is on, the weather cycle is off, the clock is fixed at 18000 and
                // any storm is cleared.
                world.setGameRule(GameRule.DO_MOB_SPAWNING, true);
                world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
                world.setTime(18000L);
                world.setStorm(false);

                GeneratedDungeon generated = dungeonGenerator.generateDungeon(world, tier);
                DungeonGenerator.TierDefinition definition = dungeonGenerator.getTierDefinition(tier);

                DungeonInstance instance = new DungeonInstance(
                    instanceId,
                    party.getPartyId(),
                    tier,
                    world,
                    generated.getRooms(),
                    hardMode,
                    definition == null ? 1200L : definition.getTimeLimitSeconds()
                );

                instance.setStartLocation(generated.getStartLocation());
                instance.setBossLocation(generated.getBossLocation());

                // Registration comes before teleporting and saving, so an exception after this
                // line leaves the instance active and its world kept.
                activeInstances.put(instanceId, instance);
                // Maps every member, online or not, so later checks treat offline members as
                // inside too.
                for (UUID member : party.getMembers()) {
                    playerInstance.put(member, instanceId);
                }

                for (UUID member : party.getMembers()) {
                    Player player = Bukkit.getPlayer(member);
                    if (player != null && player.isOnline()) {
                        player.teleport(instance.getStartLocation());
                        player.sendMessage("Entering dungeon instance " + instanceId + " [" + tier.name() + "]");
                    }
                }

                dataStorage.saveDungeonCreated(instance);

                if (bossManager != null) {
                    bossManager.spawnBossForInstance(instance);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create dungeon instance.", ex);
                leader.sendMessage("An error occurred while generating the dungeon.");
                // Only an unregistered world is deleted; Bukkit.getWorld returns null if creation
                // never got that far, and unloadAndDeleteWorld then does nothing.
                if (!activeInstances.containsKey(instanceId)) {
                    unloadAndDeleteWorld(Bukkit.getWorld(worldName));
                }
            } finally {
                // Runs on success, early return and failure alike, freeing the party's slot in the
                // cap count.
                pendingParties.remove(party.getPartyId());
            }
        });
    }

    /**
     * Succeeds only when the instance is registered, has a start location and belongs to the
     * player's current party; returns false otherwise.
     */
    public boolean enterInstance(Player player, String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null || instance.getStartLocation() == null) {
            return false;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null || !party.getPartyId().equals(instance.getPartyId())) {
            return false;
        }

        playerInstance.put(player.getUniqueId(), instanceId);
        player.teleport(instance.getStartLocation());
        return true;
    }

    public boolean leaveInstance(Player player) {
        // The mapping is removed before the scan below, so the leaving player does not count as
        // still inside.
        String instanceId = playerInstance.remove(player.getUniqueId());
        if (instanceId == null) {
            return false;
        }

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return false;
        }

        // The first world in Bukkit's list serves as the return point; if none is loaded the
        // player stays put.
        World mainWorld = Bukkit.getWorlds().isEmpty()
            ? null
            : Bukkit.getWorlds().get(0);

        if (mainWorld != null) {
            player.teleport(mainWorld.getSpawnLocation());
        }
        partySystem.clearDowned(player);

        // When the player has no party the scan is skipped and the instance stays open.
        Party party = partySystem.getParty(player.getUniqueId());
        if (party != null) {
            boolean anyInside = false;
            for (UUID member : party.getMembers()) {
                if (instanceId.equals(playerInstance.get(member))) {
                    anyInside = true;
                    break;
                }
            }
            // Only mappings are checked here, so a member who logged off but still maps to the
            // instance keeps it open.
            if (!anyInside) {
                closeInstance(instanceId, "ABANDONED");
            }
        }

        return true;
    }

    /**
     * Like leaveInstance, but without a teleport, and only members who are online and still mapped
     * keep the instance open.
     */
    public void handlePlayerQuit(Player player) {
        if (player == null) {
            return;
        }

        String instanceId = playerInstance.remove(player.getUniqueId());
        if (instanceId == null) {
            return;
        }

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party != null) {
            boolean anyOnlineInside = false;
            for (UUID member : party.getMembers()) {
                Player memberPlayer = Bukkit.getPlayer(member);
                if (memberPlayer != null && memberPlayer.isOnline() && instanceId.equals(playerInstance.get(member))) {
                    anyOnlineInside = true;
                    break;
                }
            }

            if (!anyOnlineInside) {
                closeInstance(instanceId, "ABANDONED");
            }
        }
    }

    public DungeonInstance getInstanceByPlayer(UUID playerId) {
        String instanceId = playerInstance.get(playerId);
        if (instanceId == null) {
            return null;
        }
        return activeInstances.get(instanceId);
    }

    /**
     * Linear scan over active instances; returns the first match, or null for a null id.
     */
    public DungeonInstance getInstanceByParty(UUID partyId) {
        if (partyId == null) {
            return null;
        }

        for (DungeonInstance instance : activeInstances.values()) {
            if (partyId.equals(instance.getPartyId())) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Ignores unknown or already completed ids, so completion, rewards and the summary each happen
     * once per run.
     */
    public void completeInstance(String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null || instance.isCompleted()) {
            return;
        }

        instance.setCompleted(true);
        dataStorage.updateDungeonStatus(instanceId, "COMPLETED");
        dataStorage.recordCompletion(instance);

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            rewardCalculator.applyCompletionRewards(instance, party);
            broadcastCombatSummary(instance, party);
        }

        // Closes after 160 ticks, about 8 seconds, so players can read the summary; if something
        // else closes the instance first, this call finds nothing and returns.
        Bukkit.getScheduler().runTaskLater(
            plugin,
            () -> closeInstance(instanceId, "COMPLETED"),
            160L
        );
    }

    public void closeInstance(String instanceId, String finalStatus) {
        // Removing first makes every later or repeated call for this id return early.
        DungeonInstance instance = activeInstances.remove(instanceId);
        if (instance == null) {
            return;
        }

        dataStorage.updateDungeonStatus(instanceId, finalStatus);

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            for (UUID member : party.getMembers()) {
                playerInstance.remove(member);

                Player player = Bukkit.getPlayer(member);
                if (player != null && player.isOnline()) {
                    partySystem.clearDowned(player);
                    World mainWorld = Bukkit.getWorlds().isEmpty()
                        ? null
                        : Bukkit.getWorlds().get(0);

                    // Only players standing in the instance world are moved, so a member already
                    // elsewhere is not pulled to spawn.
                    if (mainWorld != null && player.getWorld().equals(instance.getWorld())) {
                        player.teleport(mainWorld.getSpawnLocation());
                    }
                }
            }
        }

        if (bossManager != null) {
            bossManager.removeBoss(instance.getBossEntityId());
        }
        // Unloads and deletes the world only after players have been moved out of it.
        unloadAndDeleteWorld(instance.getWorld());
    }

    /**
     * Iterates a copy of the ids because closeInstance removes entries from the map; queued
     * requests are dropped as well.
     */
    public void clearAllInstances() {
        List<String> ids = new ArrayList<>(activeInstances.keySet());
        for (String id : ids) {
            closeInstance(id, "FORCED_CLOSED");
        }

        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Ids are gathered first and closed after, so the map is not changed mid-scan.
     */
    private void cleanupExpiredInstances() {
        long now = System.currentTimeMillis();
        // Measured from creation, not from completion, and done in long arithmetic: 60 minutes is
        // 3,600,000 ms.
        long timeoutMillis = timeoutMinutes * 60L * 1000L;

        List<String> expired = new ArrayList<>();
        for (DungeonInstance instance : activeInstances.values()) {
            if (now - instance.getCreatedTime() >= timeoutMillis) {
                expired.add(instance.getInstanceId());
            }
        }

        for (String id : expired) {
            closeInstance(id, "TIMEOUT");
        }
    }

    /**
     * Unloads without saving; if Bukkit refuses the unload, the folder is left on disk rather than
     * deleted under a loaded world.
     */
    private void unloadAndDeleteWorld(World world) {
        if (world == null) {
            return;
        }

        String worldName = world.getName();
        if (!Bukkit.unloadWorld(world, false)) {
            plugin.getLogger().warning("Could not unload instance world " + worldName + "; its folder is kept.");
            return;
        }

        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        deleteRecursively(worldFolder);
    }

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory;
     * listFiles returns null on an I/O error, and those children are then skipped.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        // A failed delete is only logged at fine level and does not stop the rest.
        if (!file.delete()) {
            plugin.getLogger().fine("Failed to delete: " + file.getAbsolutePath());
        }
    }

    private void broadcastCombatSummary(DungeonInstance instance, Party party) {
        for (UUID member : party.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            if (player == null || !player.isOnline()) {
                continue;
            }

            // For a member with no recorded combat, this lookup creates zeroed stats and prints
            // zeros.
            DungeonInstance.PlayerCombatStats stats = instance.getCombatStats(member);
            player.sendMessage("Run Summary [" + instance.getTier().name() + "]");
            // Totals use one decimal place, so 1234.56 damage prints as 1234.6.
            player.sendMessage(
                "Damage: " + String.format("%.1f", stats.getDamageDealt())
                    + " | Healing: " + String.format("%.1f", stats.getHealingDone())
                    + " | Deaths: " + stats.getDeaths()
            );
            player.sendMessage("Completion Time: " + instance.getElapsedSeconds() + " seconds");
        }
    }

    public List<DungeonInstance> getActiveInstances() {
        return new ArrayList<>(activeInstances.values());
    }

    public int getQueueSize() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public int getMaxActiveInstances() {
        return maxActiveInstances;
    }

    /**
     * Matches only registered instances by world name; a world still being generated returns
     * false.
     */
    public boolean isInstanceWorld(String worldName) {
        if (worldName == null) {
            return false;
        }

        for (DungeonInstance instance : activeInstances.values()) {
            if (instance.getWorld() != null && worldName.equals(instance.getWorld().getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores ids rather than Player or Party objects, so processQueue resolves them again when the
     * request runs.
     */
    private static class CreateRequest {

        private final UUID leaderId;
        private final UUID partyId;
        private final DungeonTier tier;
        private final boolean hardMode;

        private CreateRequest(UUID leaderId, UUID partyId, DungeonTier tier, boolean hardMode) {
            this.leaderId = leaderId;
            this.partyId = partyId;
            this.tier = tier;
            this.hardMode = hardMode;
        }
    }
}
