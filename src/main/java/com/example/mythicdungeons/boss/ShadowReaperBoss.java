/*
 * Builds a shadow-themed boss whose runBehaviour override tries teleport, shadow strike and void
 * zone on every call, adds minion summons from phase 2 and an expanding ring burst from phase 3.
 * Each ability first checks the inherited cooldownReady with a name and a cooldown from
 * bossConfig, and returns if that check fails. Targets come from getAlivePartyPlayers. Only the
 * void zone keeps a repeating task, and that task fetches the players again each second. Ring
 * visuals and area damage go through the inherited spawnCircle and damagePlayersInRadius helpers.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class ShadowReaperBoss extends CustomBoss {
    public ShadowReaperBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.SHADOW_REAPER, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        teleportShadow();
        shadowStrike();
        voidZone();
        if (phase >= 2) summonShadows();
        if (phase >= 3) duskBurst();
    }

    /**
     * The boss jumps up to 6 blocks on x and on z while keeping its height. It then turns
     * invisible for 40 ticks, which is 2 seconds, at amplifier 1.
     */
    private void teleportShadow() {
        if (!cooldownReady("teleport", bossConfig.getInt("abilities.teleport.cooldownSeconds", 8))) return;
        Location origin = entity.getLocation();
        Location destination = origin.clone().add((Math.random() - 0.5) * 12, 0, (Math.random() - 0.5) * 12);
        destination.setY(origin.getY());
        // Smoke is spawned at the starting point before the teleport, and witch particles at the
        // landing point after it.
        origin.getWorld().spawnParticle(Particle.SMOKE_LARGE, origin.clone().add(0, 1, 0), 40, 0.5, 0.8, 0.5, 0.02);
        entity.teleport(destination);
        entity.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 40, 1, false, false, true));
        destination.getWorld().spawnParticle(Particle.SPELL_WITCH, destination.clone().add(0, 1, 0), 50, 0.6, 0.8, 0.6, 0.03);
        destination.getWorld().playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 0.6f);
    }

    private void shadowStrike() {
        if (!cooldownReady("shadowStrike", bossConfig.getInt("abilities.shadowStrike.cooldownSeconds", 9))) return;
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) return;
        Player target = players.get((int) (Math.random() * players.size()));
        // The boss is placed 1.8 blocks back along the target's view direction. That direction
        // includes pitch, so the height is reset to the target's own Y.
        Location behind = target.getLocation().clone().subtract(target.getLocation().getDirection().normalize().multiply(1.8));
        behind.setY(target.getLocation().getY());
        // The location is cloned from the target's, so it carries the target's yaw and pitch into
        // the teleport.
        entity.teleport(behind);
        double damage = bossConfig.getDouble("abilities.shadowStrike.damage", 11.0);
        // Both facing roughly the same way means the boss is striking from behind
        boolean backstab = target.getLocation().getDirection().normalize().dot(entity.getLocation().getDirection().normalize()) > 0.2;
        if (backstab) {
            // With the default of 11, a backstab deals 22.
            damage *= 2.0;
        }
        target.damage(damage, entity);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 0.7f);
        target.getWorld().spawnParticle(Particle.CRIT_MAGIC, target.getLocation().clone().add(0, 1, 0), 25, 0.4, 0.4, 0.4, 0.2);
    }

    private void voidZone() {
        if (!cooldownReady("voidZone", bossConfig.getInt("abilities.voidZone.cooldownSeconds", 12))) return;
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) return;
        List<Location> zones = new ArrayList<>();
        // The number of zones is 3 + phase, capped at the player count. Two players in phase 2
        // give 2 zones. Since i stays below the size, the modulo never wraps.
        for (int i = 0; i < Math.min(3 + phase, players.size()); i++) {
            Player target = players.get(i % players.size());
            // Each zone is a copy of where its target stood when the ability was cast, so the zone
            // stays put when the player moves.
            zones.add(target.getLocation().clone());
        }

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The task runs at once and then every 20 ticks, adding 20 each time. It cancels
                // once the total reaches 100, after 5 runs.
                ticks += 20;
                for (Location zone : zones) {
                    spawnCircle(zone, Particle.SQUID_INK, 2.8, 45);
                    zone.getWorld().spawnParticle(Particle.PORTAL, zone.clone().add(0, 0.2, 0), 18, 1.2, 0.1, 1.2, 0.03);
                    for (Player player : getAlivePartyPlayers()) {
                        // A squared distance of 8 is a radius of about 2.83 blocks, which matches
                        // the 2.8 circle. A player standing in overlapping zones is hit once per
                        // zone.
                        if (player.getLocation().distanceSquared(zone) <= 8.0) {
                            player.damage(bossConfig.getDouble("abilities.voidZone.damagePerSecond", 5.0), entity);
                        }
                    }
                }
                if (ticks >= 100) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void summonShadows() {
        if (!cooldownReady("summonShadows", bossConfig.getInt("abilities.summonShadows.cooldownSeconds", 14))) return;
        int count = bossConfig.getInt("abilities.summonShadows.count", 4);
        for (int i = 0; i < count; i++) {
            // Each minion appears within 3 blocks of the boss on x and on z. The shared minion tag
            // marks it as belonging to the fight.
            Location spawn = entity.getLocation().clone().add((Math.random() - 0.5) * 6, 0, (Math.random() - 0.5) * 6);
            Zombie zombie = (Zombie) spawn.getWorld().spawnEntity(spawn, EntityType.ZOMBIE);
            zombie.setAdult();
            zombie.setCustomName(ChatColor.DARK_PURPLE + "Shadow Minion");
            zombie.setMetadata("md_boss_minion", new FixedMetadataValue(plugin, true));
            spawn.getWorld().spawnParticle(Particle.SMOKE_NORMAL, spawn, 20, 0.5, 0.5, 0.5, 0.02);
        }
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1.2f, 0.6f);
    }

    private void duskBurst() {
        if (!cooldownReady("duskBurst", bossConfig.getInt("abilities.duskBurst.cooldownSeconds", 16))) return;
        Location center = entity.getLocation();
        center.getWorld().playSound(center, Sound.ENTITY_WITHER_SPAWN, 1.1f, 1.2f);
        // The rings have radii 1.5, 3.0, 4.5, 6.0, 7.5 and 9.0, with damage from 2.75 up to 6.5. A
        // player near the centre falls inside every later radius as well.
        for (double r = 1.5; r <= 9.0; r += 1.5) {
            spawnCircle(center, Particle.DRAGON_BREATH, r, 54);
            damagePlayersInRadius(center, r + 0.2, 2.0 + (r * 0.5));
        }
    }
}
