/*
 * Tracks live custom bosses in a map keyed by their entity's UUID and builds them from per-type
 * sections of bosses.yml. A boss type is chosen for an instance, constructed by type, spawned as a
 * configured entity type, started, and only then added to the map. Death events remove and stop a
 * boss, while removeBoss and clearBosses also despawn it. The class also deals reflect and thorns
 * damage back to players who hit an entity carrying the matching metadata.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BossManager {
    private final JavaPlugin plugin;
    private final DifficultyScaler difficultyScaler;
    private final LootManager lootManager;
    private final PartySystem partySystem;
    private final InstanceManager instanceManager;

    /**
     * Keyed by the spawned entity's UUID; entries are added only after a successful spawn.
     */
    private final Map<UUID, CustomBoss> activeBosses;
    /**
     * Null if the first load failed, in which case getBossSection returns null and no boss can
     * spawn.
     */
    private FileConfiguration bossesConfig;

    public BossManager(JavaPlugin plugin, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        this.plugin = plugin;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        this.activeBosses = new HashMap<>();
        // Loaded in the constructor so the config is ready before the first spawn.
        reload();
    }

    /**
     * If loading throws, the assignment is skipped and the previously loaded config stays in use.
     */
    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "bosses.yml");
            // Restores the bundled file if it was deleted after startup.
            if (!file.exists()) {
                plugin.saveResource("bosses.yml", false);
            }
            bossesConfig = YamlConfiguration.loadConfiguration(file);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load bosses.yml", ex);
        }
    }

    /**
     * Returns null when the type's config section is missing, construction fails, or the entity
     * fails to spawn; otherwise the boss is started and tracked.
     */
    public CustomBoss spawnBossForInstance(DungeonInstance instance) {
        BossType type = selectBossForTier(instance.getTier());
        ConfigurationSection section = getBossSection(type);
        if (section == null) {
            plugin.getLogger().warning("Missing boss config for " + type.name());
            return null;
        }
        CustomBoss boss = createBoss(type, instance, section);
        if (boss == null) {
            return null;
        }
        String entityTypeName = section.getString("entityType", defaultEntityType(type).name());
        // A name that matches no EntityType constant makes valueOf throw IllegalArgumentException,
        // which is not caught here.
        EntityType entityType = EntityType.valueOf(entityTypeName.toUpperCase());
        boolean spawned = boss.spawn(entityType);
        if (!spawned) {
            return null;
        }
        // Start runs only after a successful spawn, and registration uses the spawned entity's
        // UUID.
        boss.start();
        activeBosses.put(boss.getEntity().getUniqueId(), boss);
        return boss;
    }

    /**
     * Follows the same flow as spawnBossForInstance but uses the caller's chosen type and the
     * instance the player is in, reporting failure as false without logging.
     */
    public boolean spawnTestBoss(Player player, BossType type) {
        if (player == null) {
            return false;
        }
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return false;
        }
        ConfigurationSection section = getBossSection(type);
        if (section == null) {
            return false;
        }
        CustomBoss boss = createBoss(type, instance, section);
        if (boss == null) {
            return false;
        }
        String entityTypeName = section.getString("entityType", defaultEntityType(type).name());
        EntityType entityType = EntityType.valueOf(entityTypeName.toUpperCase());
        if (!boss.spawn(entityType)) {
            return false;
        }
        boss.start();
        activeBosses.put(boss.getEntity().getUniqueId(), boss);
        return true;
    }

    /**
     * The switch covers all five constants, so adding a BossType without a case here fails to
     * compile. Every boss gets the same constructor arguments.
     */
    private CustomBoss createBoss(BossType type, DungeonInstance instance, ConfigurationSection section) {
        return switch (type) {
            case INFERNAL_TITAN -> new InfernalTitanBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case FROST_QUEEN -> new FrostQueenBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case SHADOW_REAPER -> new ShadowReaperBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case STORM_HERALD -> new StormHeraldBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case NATURE_GUARDIAN -> new NatureGuardianBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
        };
    }

    /**
     * Removing before handling means a repeated death event for the same entity finds nothing and
     * does no further work; deaths of untracked entities are ignored.
     */
    public void handleEntityDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();
        CustomBoss boss = activeBosses.remove(entity.getUniqueId());
        if (boss == null) {
            return;
        }
        // Death handling runs before stop.
        boss.handleDeathIfNeeded();
        boss.stop();
    }

    /**
     * Only direct player hits qualify; for projectile hits the damager is the projectile, so they
     * are skipped.
     */
    public void handleDamageReflection(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }
        if (target.hasMetadata("md_reflect")) {
            // Reflects 20% by default; md_reflect_percent overrides it using the first metadata
            // value.
            double reflectPercent = 0.2;
            if (target.hasMetadata("md_reflect_percent")) {
                reflectPercent = target.getMetadata("md_reflect_percent").get(0).asDouble();
            }
            // Example: 15 final damage × 0.2 = 3.0 reflected; 2 damage × 0.2 = 0.4, raised to the
            // 1.0 minimum.
            double reflected = Math.max(1.0, event.getFinalDamage() * reflectPercent);
            attacker.damage(reflected, target);
            attacker.sendMessage("Electric Shield reflected " + String.format("%.1f", reflected) + " damage.");
        }
        if (target.hasMetadata("md_thorns")) {
            // Thorns is a flat 3.0 by default, independent of the hit's size, and can apply on the
            // same hit as reflection.
            double thorns = 3.0;
            if (target.hasMetadata("md_thorns_damage")) {
                thorns = target.getMetadata("md_thorns_damage").get(0).asDouble();
            }
            attacker.damage(thorns, target);
        }
    }

    public CustomBoss getBossByEntity(UUID entityId) {
        return activeBosses.get(entityId);
    }

    /**
     * Returns a copy so callers can iterate while bosses are removed from the map.
     */
    public List<CustomBoss> getActiveBosses() {
        return new ArrayList<>(activeBosses.values());
    }

    /**
     * Unknown IDs are a no-op; a tracked boss is stopped and its entity despawned.
     */
    public void removeBoss(UUID entityId) {
        CustomBoss boss = activeBosses.remove(entityId);
        if (boss != null) {
            boss.stop();
            boss.getEntity().remove();
        }
    }

    /**
     * Iterates a copy, stops each boss, and removes only entities that still exist and are alive,
     * then empties the map.
     */
    public void clearBosses() {
        for (CustomBoss boss : getActiveBosses()) {
            boss.stop();
            if (boss.getEntity() != null && !boss.getEntity().isDead()) {
                boss.getEntity().remove();
            }
        }
        activeBosses.clear();
    }

    /**
     * The tier sets a base index (level 1 → 0, level 3 → 2), and a random offset from 0 to 4 is
     * added modulo 5. For example, level 3 with offset 4 gives (2 + 4) % 5 = 1, which is
     * FROST_QUEEN. Because the offset spans every index, each type is equally likely at any tier.
     */
    private BossType selectBossForTier(DungeonTier tier) {
        BossType[] values = BossType.values();
        int index = (tier.getLevel() - 1) % values.length;
        int randomOffset = (int) (Math.random() * values.length);
        return values[(index + randomOffset) % values.length];
    }

    private ConfigurationSection getBossSection(BossType type) {
        if (bossesConfig == null) {
            return null;
        }
        // The path is bosses.<constant name>, for example bosses.FROST_QUEEN.
        return bossesConfig.getConfigurationSection("bosses." + type.name());
    }

    /**
     * Used when a boss section has no entityType key.
     */
    private EntityType defaultEntityType(BossType type) {
        return switch (type) {
            case INFERNAL_TITAN -> EntityType.WITHER_SKELETON;
            case FROST_QUEEN -> EntityType.STRAY;
            case SHADOW_REAPER -> EntityType.EVOKER;
            case STORM_HERALD -> EntityType.BLAZE;
            case NATURE_GUARDIAN -> EntityType.IRON_GOLEM;
        };
    }
}
