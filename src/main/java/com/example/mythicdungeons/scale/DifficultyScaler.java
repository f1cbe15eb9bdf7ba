/*
 * Scales mob health, boss health, damage, ability cooldowns and extra mob counts by dungeon tier,
 * party size and hard mode. The tier multipliers are loaded from the difficultyMultipliers config
 * section into an EnumMap by reload(). The constructor calls reload(), and it can be called again
 * after a config change; every calculation reads the multipliers through getTierMultiplier.
 */
package com.example.mythicdungeons.scale;

import com.example.mythicdungeons.dungeon.DungeonTier;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DifficultyScaler {
    private final JavaPlugin plugin;
    private final Map<DungeonTier, Double> tierMultipliers;

    public DifficultyScaler(JavaPlugin plugin) {
        this.plugin = plugin;
        this.tierMultipliers = new EnumMap<>(DungeonTier.class);
        reload();
    }

    public void reload() {
        tierMultipliers.clear();
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection section = config.getConfigurationSection("difficultyMultipliers");
        // Keys tier1 to tier5 map to NOVICE through LEGENDARY, and the defaults are the same
        // whether the whole section or a single key is missing.
        tierMultipliers.put(DungeonTier.NOVICE, section == null ? 1.0 : section.getDouble("tier1", 1.0));
        tierMultipliers.put(DungeonTier.APPRENTICE, section == null ? 1.5 : section.getDouble("tier2", 1.5));
        tierMultipliers.put(DungeonTier.EXPERT, section == null ? 2.0 : section.getDouble("tier3", 2.0));
        tierMultipliers.put(DungeonTier.MASTER, section == null ? 2.8 : section.getDouble("tier4", 2.8));
        tierMultipliers.put(DungeonTier.LEGENDARY, section == null ? 3.8 : section.getDouble("tier5", 3.8));
    }

    public double getTierMultiplier(DungeonTier tier) {
        // A tier with no loaded entry scales by 1.0.
        return tierMultipliers.getOrDefault(tier, 1.0);
    }

    /**
     * A party size below 1 counts as 1. Example: base 20, party of 3, multiplier 2.0 in hard mode
     * gives 20 * 1.9 * 2.0 * 1.5 = 114.
     */
    public double calculateMobHealth(double baseHp, int partySize, DungeonTier tier, boolean hardMode) {
        double hard = hardMode ? 1.5 : 1.0;
        return baseHp * (1.0 + 0.3 * Math.max(1, partySize)) * getTierMultiplier(tier) * hard;
    }

    public double calculateBossHealth(double baseHp, int partySize, DungeonTier tier, boolean hardMode) {
        double hard = hardMode ? 1.5 : 1.0;
        // Boss health grows in direct proportion to party size, so 200 base health, a party of 4
        // and a 1.5 multiplier give 1200.
        return baseHp * Math.max(1, partySize) * getTierMultiplier(tier) * hard;
    }

    public double calculateDamage(double baseDamage, int partySize, DungeonTier tier, boolean hardMode) {
        double hard = hardMode ? 1.35 : 1.0;
        return baseDamage * (1.0 + 0.2 * Math.max(1, partySize)) * getTierMultiplier(tier) * hard;
    }

    /**
     * Each tier above 1 cuts the cooldown by 10 percent, down to 35 percent of the base, and the
     * result is at least 20 ticks. For example, 100 ticks at tier 5 gives a factor of 0.6 and so
     * 60 ticks.
     */
    public int adjustCooldownTicks(int baseCooldownTicks, DungeonTier tier) {
        int tierLevel = Math.max(1, tier.getLevel());
        double reduction = 1.0 - (0.10 * (tierLevel - 1));
        reduction = Math.max(0.35, reduction);
        return Math.max(20, (int) Math.round(baseCooldownTicks * reduction));
    }

    public int additionalMobs(DungeonTier tier, int partySize) {
        int base = tier.getLevel();
        // A party of 0 or 1 adds no extra mobs.
        int partyBonus = Math.max(0, partySize - 1);
        return base + partyBonus;
    }
}
