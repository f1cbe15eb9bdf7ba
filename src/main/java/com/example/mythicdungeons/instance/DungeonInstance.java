/*
 * Holds the state of one party's dungeon run. Some facts are fixed when the object is built: tier,
 * world, a copy of the room list, hard mode, time limit and creation time. The rest changes during
 * play: boss data, completion, death count and per-player combat totals. Marking the run completed
 * stamps a time that freezes the elapsed-time reading. Combat stats are created the first time a
 * player is looked up.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.DungeonTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class DungeonInstance {

    private final String instanceId;
    private final UUID partyId;
    private final DungeonTier tier;
    private final World world;
    private final List<DungeonRoom> rooms;
    private final boolean hardMode;
    /**
     * Wall-clock milliseconds at construction; getElapsedSeconds measures from it, and
     * InstanceManager's timeout check does too.
     */
    private final long createdTime;
    private final long timeLimitSeconds;

    private Location startLocation;
    private Location bossLocation;
    private UUID bossEntityId;
    private String bossType;
    private boolean completed;
    /**
     * Stays 0 until setCompleted(true) stamps it.
     */
    private long completedAt;
    private int deathCount;
    /**
     * Keyed by player UUID and filled lazily through getCombatStats rather than at construction.
     */
    private final Map<UUID, PlayerCombatStats> combatStats;

    public DungeonInstance(
        String instanceId,
        UUID partyId,
        DungeonTier tier,
        World world,
        List<DungeonRoom> rooms,
        boolean hardMode,
        long timeLimitSeconds
    ) {
        this.instanceId = instanceId;
        this.partyId = partyId;
        this.tier = tier;
        this.world = world;
        // Copies the caller's list so later changes to it do not alter this instance's rooms;
        // getRooms hands out another copy for the same reason.
        this.rooms = new ArrayList<>(rooms);
        this.hardMode = hardMode;
        this.createdTime = System.currentTimeMillis();
        this.timeLimitSeconds = timeLimitSeconds;
        this.completed = false;
        this.completedAt = 0L;
        this.deathCount = 0;
        this.combatStats = new HashMap<>();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public DungeonTier getTier() {
        return tier;
    }

    public World getWorld() {
        return world;
    }

    public List<DungeonRoom> getRooms() {
        return new ArrayList<>(rooms);
    }

    public boolean isHardMode() {
        return hardMode;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }

    public void setBossLocation(Location bossLocation) {
        this.bossLocation = bossLocation;
    }

    public UUID getBossEntityId() {
        return bossEntityId;
    }

    public void setBossEntityId(UUID bossEntityId) {
        this.bossEntityId = bossEntityId;
    }

    public String getBossType() {
        return bossType;
    }

    public void setBossType(String bossType) {
        this.bossType = bossType;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * The timestamp is taken only when completing; passing false keeps the old stamp, but
     * getElapsedSeconds then ignores it and reads the current time.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        if (completed) {
            this.completedAt = System.currentTimeMillis();
        }
    }

    public long getCompletedAt() {
        return completedAt;
    }

    /**
     * Rounds down to whole seconds and never returns less than 1: a run finished 125,400 ms after
     * creation reports 125, and one read 400 ms after creation reports 1 instead of 0.
     */
    public long getElapsedSeconds() {
        long end = completed ? completedAt : System.currentTimeMillis();
        return Math.max(1L, (end - createdTime) / 1000L);
    }

    public int getDeathCount() {
        return deathCount;
    }

    public void incrementDeathCount() {
        this.deathCount++;
    }

    /**
     * The first lookup for a player stores zeroed stats, so the returned object is live and
     * updates persist; looking up a player who never fought still adds an entry.
     */
    public PlayerCombatStats getCombatStats(UUID playerId) {
        return combatStats.computeIfAbsent(playerId, k -> new PlayerCombatStats());
    }

    /**
     * A new map, but it holds the same PlayerCombatStats objects, so changing one through the
     * snapshot changes the live totals.
     */
    public Map<UUID, PlayerCombatStats> getCombatStatsSnapshot() {
        return new HashMap<>(combatStats);
    }

    /**
     * Running totals for one player in one run; amounts only ever grow.
     */
    public static class PlayerCombatStats {

        private double damageDealt;
        private double healingDone;
        private int deaths;

        public double getDamageDealt() {
            return damageDealt;
        }

        public void addDamageDealt(double damageDealt) {
            // Negative amounts are clamped to zero, so addDamageDealt(-5) leaves the total
            // unchanged.
            this.damageDealt += Math.max(0.0D, damageDealt);
        }

        public double getHealingDone() {
            return healingDone;
        }

        public void addHealingDone(double healingDone) {
            this.healingDone += Math.max(0.0D, healingDone);
        }

        public int getDeaths() {
            return deaths;
        }

        public void incrementDeaths() {
            this.deaths++;
        }
    }
}
