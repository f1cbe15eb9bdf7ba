/*
 * Base for dungeon bosses: spawn creates the boss entity at the instance's boss location, with
 * health and damage scaled by party size, tier and hard mode, and start then runs tick once a
 * second on the server scheduler. Each tick recomputes the health phase, checks the enrage timer
 * and hands off to the subclass's runBehaviour, whose abilities use cooldownReady and the shared
 * party helpers. When the entity is gone, tick runs the one-time death handling, which plays
 * effects, gives loot to the party and completes the instance, and then cancels its own timer.
 * spawn must run before start, because tick and the phase and enrage checks read entity and
 * spawnedAt.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.util.ParticleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public abstract class CustomBoss {
    protected final JavaPlugin plugin;
    protected final DungeonInstance instance;
    protected final BossType bossType;
    protected final ConfigurationSection bossConfig;
    protected final DifficultyScaler difficultyScaler;
    protected final LootManager lootManager;
    protected final PartySystem partySystem;
    protected final InstanceManager instanceManager;

    protected LivingEntity entity;
    protected double scaledDamage;
    protected int phase;
    protected long spawnedAt;

    /**
     * Maps an ability key to the wall-clock millisecond at which it may fire again; a missing key
     * counts as 0, so every ability is ready on first use.
     */
    private final Map<String, Long> cooldowns;
    private BukkitTask aiTask;
    /**
     * Guards handleDeathIfNeeded so that loot and instance completion happen only once per boss
     * object, however often it is called.
     */
    private boolean deadHandled;

    protected CustomBoss(JavaPlugin plugin,
                         DungeonInstance instance,
                         BossType bossType,
                         ConfigurationSection bossConfig,
                         DifficultyScaler difficultyScaler,
                         LootManager lootManager,
                         PartySystem partySystem,
                         InstanceManager instanceManager) {
        this.plugin = plugin;
        this.instance = instance;
        this.bossType = bossType;
        this.bossConfig = bossConfig;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;

        this.cooldowns = new HashMap<>();
        this.phase = 1;
        this.deadHandled = false;
    }

    public boolean spawn(EntityType preferredType) {
        Location spawnLocation = instance.getBossLocation();
        if (spawnLocation == null || spawnLocation.getWorld() == null) {
            return false;
        }

        Party party = partySystem.getPartyById(instance.getPartyId());
        // The party size is at least 1, so a missing or empty party still scales as a solo run.
        int partySize = party == null ? 1 : Math.max(1, party.getMembers().size());

        // The cast assumes preferredType spawns a living entity; any other type throws
        // ClassCastException here.
        LivingEntity spawned = (LivingEntity) spawnLocation.getWorld().spawnEntity(spawnLocation, preferredType);
        this.entity = spawned;

        String configuredName = bossConfig.getString("name", bossType.name());
        double baseHealth = bossConfig.getDouble("baseHealth", 1000.0);
        double baseDamage = bossConfig.getDouble("baseDamage", 10.0);

        double scaledHealth = difficultyScaler.calculateBossHealth(baseHealth, partySize, instance.getTier(), instance.isHardMode());
        this.scaledDamage = difficultyScaler.calculateDamage(baseDamage, partySize, instance.getTier(), instance.isHardMode());

        // Max health is raised before setHealth, because Bukkit rejects a health value above the
        // current maximum.
        spawned.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(scaledHealth);
        spawned.setHealth(scaledHealth);
        spawned.customName(Component.text(ChatColor.translateAlternateColorCodes('&', "&c" + configuredName)));
        spawned.setCustomNameVisible(true);
        spawned.setPersistent(true);
        spawned.setRemoveWhenFarAway(false);

        // These metadata tags mark the entity as this plugin's boss and record its type for any
        // code that inspects the entity.
        spawned.setMetadata("md_boss", new FixedMetadataValue(plugin, true));
        spawned.setMetadata("md_boss_type", new FixedMetadataValue(plugin, bossType.name()));

        // Start of the enrage clock that updateEnrage reads.
        spawnedAt = System.currentTimeMillis();
        instance.setBossEntityId(spawned.getUniqueId());
        instance.setBossType(bossType.name());
        return true;
    }

    public void start() {
        // Cancelling first means a second start call replaces the timer instead of leaving two
        // timers running.
        stop();
        // The first run comes after 20 ticks, then every 20 ticks, which is once a second at the
        // normal 20 ticks per second.
        this.aiTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (aiTask != null) {
            aiTask.cancel();
            aiTask = null;
        }
    }

    private void tick() {
        // A dead, despawned or never-spawned entity ends the fight: death handling runs once and
        // the timer is cancelled.
        if (entity == null || entity.isDead() || !entity.isValid()) {
            handleDeathIfNeeded();
            stop();
            return;
        }

        updatePhase();
        updateEnrage();
        runBehaviour();
    }

    private void updatePhase() {
        double health = entity.getHealth();
        double max = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        // The ratio uses the attribute's current value, so it reflects the maximum that spawn
        // raised.
        double ratio = health / max;

        int newPhase;
        // Thresholds are inclusive: 300 of 1000 health (0.30) is phase 3, 550 (0.55) is phase 2
        // and 610 is phase 1. If the boss heals, the phase can drop back, and onPhaseChange fires
        // again with the lower number.
        if (ratio <= 0.30D) {
            newPhase = 3;
        } else if (ratio <= 0.60D) {
            newPhase = 2;
        } else {
            newPhase = 1;
        }

        if (newPhase != phase) {
            phase = newPhase;
            onPhaseChange(phase);
        }
    }

    private void updateEnrage() {
        // The configured timer has a floor of 60 seconds, so a value of 30 still waits 60; the
        // default is 900.
        int enrageSeconds = Math.max(60, plugin.getConfig().getInt("enrageTimerSeconds", 900));
        long elapsedSeconds = (System.currentTimeMillis() - spawnedAt) / 1000L;

        // The md_enraged tag makes the sound and messages fire only once; setting that tag is the
        // only change this method makes to the entity.
        if (elapsedSeconds >= enrageSeconds && !entity.hasMetadata("md_enraged")) {
            entity.setMetadata("md_enraged", new FixedMetadataValue(plugin, true));
            entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.2f, 0.5f);
            for (Player player : getAlivePartyPlayers()) {
                player.sendMessage("Boss enrage activated: +50% outgoing damage.");
            }
        }
    }

    protected abstract void runBehaviour();

    protected void onPhaseChange(int newPhase) {
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 1.0f, 1.2f);
        entity.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, entity.getLocation().add(0.0D, 1.5D, 0.0D), 2, 0.4D, 0.4D, 0.4D, 0.02D);
        for (Player player : getAlivePartyPlayers()) {
            player.sendMessage("Boss phase " + newPhase + " started.");
        }
    }

    /**
     * Returns true and books the next ready time at once, so a caller that then finds nothing to
     * do has still spent the cooldown. Example: 9 seconds becomes 180 ticks for the scaler; if the
     * scaler returns 180 unchanged, the ability is ready again 9000 ms later.
     */
    protected boolean cooldownReady(String key, int cooldownSeconds) {
        long now = System.currentTimeMillis();
        long readyAt = cooldowns.getOrDefault(key, 0L);
        if (now < readyAt) {
            return false;
        }

        int adjustedTicks = difficultyScaler.adjustCooldownTicks(cooldownSeconds * 20, instance.getTier());
        long adjustedMs = adjustedTicks * 50L;
        cooldowns.put(key, now + adjustedMs);
        return true;
    }

    /**
     * Members count only if they are online, alive and in the instance's world; a missing party
     * gives an empty list, so callers simply do nothing.
     */
    protected List<Player> getAlivePartyPlayers() {
        List<Player> players = new ArrayList<>();
        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party == null) {
            return players;
        }

        for (UUID uuid : party.getMembers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline() && !player.isDead() && player.getWorld().equals(instance.getWorld())) {
                players.add(player);
            }
        }
        return players;
    }

    protected void damagePlayersInRadius(Location center, double radius, double damage) {
        // Distances are compared squared, which avoids a square root for each player.
        double radiusSquared = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSquared) {
                // Damage has a floor of 1.0 and is credited to the boss entity.
                player.damage(Math.max(1.0D, damage), entity);
            }
        }
    }

    protected void pushPlayers(Location center, double radius, double strength) {
        double radiusSquared = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSquared) {
                // Y is set to 0.2 before normalizing, which gives a mostly horizontal shove with a
                // slight lift. A player 3 blocks east gets about (0.998, 0.067, 0) times strength,
                // while a player exactly on the centre gets (0, 1, 0) and is pushed straight up.
                Vector push = player.getLocation().toVector().subtract(center.toVector()).setY(0.2D);
                push.normalize().multiply(strength);
                player.setVelocity(push);
            }
        }
    }

    protected void spawnCircle(Location center, Particle particle, double radius, int points) {
        ParticleUtil.circle(center.getWorld(), center, particle, radius, points, 0.1D);
    }

    protected void handleDeathIfNeeded() {
        if (deadHandled) {
            return;
        }
        deadHandled = true;

        // Falls back to the configured boss location when no entity was ever spawned.
        Location bossLocation = this.entity == null ? this.instance.getBossLocation() : this.entity.getLocation();
        if (bossLocation != null && bossLocation.getWorld() != null) {
            bossLocation.getWorld().playSound(bossLocation, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 1.0f);
            ParticleUtil.spiral(bossLocation.getWorld(), bossLocation.clone().add(0.0D, 1.0D, 0.0D),
                    Particle.TOTEM, 2.2D, 4.0D, 4, 80);
        }

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            lootManager.distributeBossLoot(instance, party);
        }

        // Completion runs even when the party is gone and no loot was given.
        instanceManager.completeInstance(instance.getInstanceId());
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public BossType getBossType() {
        return bossType;
    }

    public double getScaledDamage() {
        return scaledDamage;
    }
}
