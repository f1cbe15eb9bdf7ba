/*
 * Builds a storm-themed boss whose runBehaviour override tries chain lightning and thunder crash
 * on every call. It adds a storm field and an electric shield from phase 2 and an ion pulse from
 * phase 3. Each ability first checks the inherited cooldownReady with a name and a cooldown from
 * bossConfig. Damage is dealt directly to players or through the inherited damagePlayersInRadius
 * and pushPlayers helpers. The storm field and shield use BukkitRunnable tasks, the first to
 * repeat strikes each second and the second to clear reflect metadata after 5 seconds.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class StormHeraldBoss extends CustomBoss {
    public StormHeraldBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.STORM_HERALD, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        chainLightning();
        thunderCrash();
        if (phase >= 2) {
            stormField();
            electricShield();
        }
        if (phase >= 3) {
            ionPulse();
        }
    }

    private void chainLightning() {
        if (!cooldownReady("chainLightning", bossConfig.getInt("abilities.chainLightning.cooldownSeconds", 8))) return;
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) return;
        // The first target is chosen uniformly from the alive players. The empty check above keeps
        // this index in range.
        Player first = players.get((int) (Math.random() * players.size()));
        List<Player> chain = new ArrayList<>();
        chain.add(first);
        // The chain jumps to every player within 8 blocks of the first target
        for (Player candidate : players) {
            if (candidate.equals(first)) continue;
            if (candidate.getLocation().distanceSquared(first.getLocation()) <= 64.0) {
                chain.add(candidate);
            }
        }
        double damage = bossConfig.getDouble("abilities.chainLightning.damage", 10.0);
        Location from = entity.getLocation().clone().add(0, 1.2, 0);
        // The arc runs from the boss to the first target, then on to each player in list order.
        // Every link takes the same damage, 10 by default.
        for (Player target : chain) {
            Location to = target.getLocation().clone().add(0, 1, 0);
            drawLightningArc(from, to);
            target.damage(damage, entity);
            // strikeLightningEffect is visual only. All the damage comes from the call above.
            target.getWorld().strikeLightningEffect(target.getLocation());
            from = to;
        }
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.2f, 1.0f);
    }

    private void thunderCrash() {
        if (!cooldownReady("thunderCrash", bossConfig.getInt("abilities.thunderCrash.cooldownSeconds", 13))) return;
        Location center = entity.getLocation();
        center.getWorld().strikeLightningEffect(center);
        center.getWorld().playSound(center, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.4f, 0.8f);
        double damage = bossConfig.getDouble("abilities.thunderCrash.damage", 12.0);
        // The damage, the push and the slowness all use the same 8-block radius. The slowness
        // check compares against 64, which is 8 squared.
        damagePlayersInRadius(center, 8.0, damage);
        pushPlayers(center, 8.0, 1.2);
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= 64.0) {
                // Amplifier 1 is Slowness II, lasting 40 ticks, or 2 seconds.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 40, 1, false, false, true));
            }
        }
    }

    private void stormField() {
        if (!cooldownReady("stormField", bossConfig.getInt("abilities.stormField.cooldownSeconds", 16))) return;
        int duration = bossConfig.getInt("abilities.stormField.durationSeconds", 10);
        // The task runs at once and then every 20 ticks, so the default of 10 runs spans about 9
        // seconds. A duration of 0 or less stops it after the first run.
        new BukkitRunnable() {
            int elapsed = 0;
            @Override
            public void run() {
                elapsed++;
                for (Player player : getAlivePartyPlayers()) {
                    if (Math.random() < 0.4) {
                        // Each strike lands up to 2 blocks away on x and on z, so its distance can
                        // reach about 2.83 blocks.
                        Location strike = player.getLocation().clone().add((Math.random() - 0.5) * 4, 0, (Math.random() - 0.5) * 4);
                        strike.getWorld().strikeLightningEffect(strike);
                        // A squared distance of 6 is about 2.45 blocks, so strikes near the
                        // corners of that square miss.
                        if (player.getLocation().distanceSquared(strike) <= 6.0) {
                            // phase is read on every run, so the hit grows from 5 to 6 if the boss
                            // reaches phase 3 while the field is active.
                            player.damage(4.0 + phase, entity);
                        }
                    }
                }
                if (elapsed >= duration) cancel();
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void electricShield() {
        if (!cooldownReady("electricShield", bossConfig.getInt("abilities.electricShield.cooldownSeconds", 18))) return;
        // Flags picked up by the damage listener to reflect part of incoming damage
        entity.setMetadata("md_reflect", new FixedMetadataValue(plugin, true));
        // The reflection percent defaults to 0.2.
        entity.setMetadata("md_reflect_percent", new FixedMetadataValue(plugin, bossConfig.getDouble("abilities.electricShield.reflectionPercent", 0.2)));
        entity.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, entity.getLocation().clone().add(0, 1.1, 0), 70, 1.2, 1.2, 1.2, 0.04);
        entity.getWorld().playSound(entity.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.7f);

        // The 100-tick delay keeps the shield up for 5 seconds, while the default cooldown is 18
        // seconds.
        new BukkitRunnable() {
            @Override
            public void run() {
                entity.removeMetadata("md_reflect", plugin);
                entity.removeMetadata("md_reflect_percent", plugin);
            }
        }.runTaskLater(plugin, 100L);
    }

    private void ionPulse() {
        if (!cooldownReady("ionPulse", bossConfig.getInt("abilities.ionPulse.cooldownSeconds", 10))) return;
        Location center = entity.getLocation();
        // The radii step by 1.3: 1.5, 2.8, 4.1, 5.4, 6.7 and 8.0. The next step, 9.3, is past the
        // limit, so there are six rings with damage from 3.25 to 6.5.
        for (double r = 1.5; r <= 9.0; r += 1.3) {
            spawnCircle(center, Particle.ELECTRIC_SPARK, r, 60);
            damagePlayersInRadius(center, r + 0.2, 2.5 + (r * 0.5));
        }
        center.getWorld().playSound(center, Sound.ENTITY_GUARDIAN_ATTACK, 1.1f, 1.3f);
    }

    /**
     * Points are placed every half block along the straight line between the two locations, each
     * with two sparks. A distance of 8 gives 17 points, at 0, 0.5 and so on up to 8.
     */
    private void drawLightningArc(Location from, Location to) {
        Vector dir = to.toVector().subtract(from.toVector()).normalize();
        double distance = from.distance(to);
        for (double d = 0.0; d <= distance; d += 0.5) {
            Location p = from.clone().add(dir.clone().multiply(d));
            p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, p, 2, 0.1, 0.1, 0.1, 0.0);
        }
    }
}
