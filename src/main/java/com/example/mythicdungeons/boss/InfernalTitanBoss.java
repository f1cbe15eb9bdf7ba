/*
 * Infernal Titan boss: runBehaviour, called once a second by the base tick, picks a fixed list of
 * abilities for the current health phase, and each ability claims its own cooldown key before
 * acting. Fire breath hits players in a cone in front of the boss. Minions spawn around the boss
 * and meteors spawn above players. Ground slam and flame aura damage players by distance. Strength
 * and timing come from the boss config with built-in defaults, and several abilities grow stronger
 * with the phase number.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.util.ParticleUtil;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class InfernalTitanBoss extends CustomBoss {

    public InfernalTitanBoss(JavaPlugin plugin,
                             DungeonInstance instance,
                             ConfigurationSection bossConfig,
                             DifficultyScaler difficultyScaler,
                             LootManager lootManager,
                             PartySystem partySystem,
                             InstanceManager instanceManager) {
        super(plugin, instance, BossType.INFERNAL_TITAN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        if (entity == null) {
            return;
        }

        // Phase 1 breathes fire and summons, phase 2 adds ground slam, and phase 3 drops summoning
        // in favour of aura, meteors and slam; any other phase value only breathes fire.
        if (phase == 1) {
            fireBreath();
            summonMinions();
            return;
        }

        if (phase == 2) {
            fireBreath();
            groundSlam();
            summonMinions();
            entity.setVelocity(entity.getVelocity().add(new Vector(0, 0, 0)));
            return;
        }

        if (phase == 3) {
            flameAura();
            meteorShower();
            groundSlam();
            fireBreath();
            return;
        }

        fireBreath();
    }

    private void fireBreath() {
        if (!cooldownReady("fireBreath", bossConfig.getInt("abilities.fireBreath.cooldownSeconds", 8))) {
            return;
        }

        Location origin = entity.getLocation().clone().add(0.0D, 1.4D, 0.0D);
        Vector direction = entity.getLocation().getDirection();

        ParticleUtil.cone(
                origin.getWorld(),
                origin,
                direction,
                Particle.FLAME,
                8.0D,
                2.2D,
                90
        );
        origin.getWorld().playSound(origin, Sound.ITEM_FIRECHARGE_USE, 1.3f, 0.9f);

        // Each phase past the first adds 1.5 damage: the default 10 becomes 13 in phase 3.
        double damage = bossConfig.getDouble("abilities.fireBreath.damage", 10.0D) + ((phase - 1) * 1.5D);
        for (Player player : getAlivePartyPlayers()) {
            Vector toPlayer = player.getLocation().toVector().subtract(origin.toVector()).normalize();
            // A dot product above 0.65 means the player is within about 49 degrees of the boss's
            // facing. Together with the 9-block range (81 squared), this forms the cone.
            double dot = direction.normalize().dot(toPlayer);
            if (dot > 0.65D && player.getLocation().distanceSquared(origin) <= 81.0D) {
                player.damage(damage, entity);
                // Burning is only ever raised to 80 ticks, never shortened.
                player.setFireTicks(Math.max(player.getFireTicks(), 80));
            }
        }
    }

    private void summonMinions() {
        if (!cooldownReady("summonMinions", bossConfig.getInt("abilities.summonMinions.cooldownSeconds", 10))) {
            return;
        }

        // Each phase above 2 adds one minion, so the default of 3 stays 3 in phases 1 and 2.
        int count = bossConfig.getInt("abilities.summonMinions.count", 3) + Math.max(0, phase - 2);
        Location base = entity.getLocation();

        for (int i = 0; i < count; i++) {
            // Minions are spaced evenly on a 3.5-block circle. With 3 of them they stand at 0, 120
            // and 240 degrees and alternate by index: magma cube, blaze, magma cube.
            double angle = (Math.PI * 2.0D / count) * i;
            Location spawn = base.clone().add(Math.cos(angle) * 3.5D, 0.0D, Math.sin(angle) * 3.5D);

            if (i % 2 == 0) {
                MagmaCube cube = (MagmaCube) spawn.getWorld().spawnEntity(spawn, EntityType.MAGMA_CUBE);
                cube.setSize(2);
                cube.setMetadata("md_boss_minion", new FixedMetadataValue(plugin, true));
            } else {
                Blaze blaze = (Blaze) spawn.getWorld().spawnEntity(spawn, EntityType.BLAZE);
                blaze.setMetadata("md_boss_minion", new FixedMetadataValue(plugin, true));
            }

            spawn.getWorld().spawnParticle(Particle.LAVA, spawn, 20, 0.6D, 0.4D, 0.6D, 0.02D);
        }

        base.getWorld().playSound(base, Sound.ENTITY_BLAZE_SHOOT, 1.1f, 0.6f);
    }

    private void groundSlam() {
        if (!cooldownReady("groundSlam", bossConfig.getInt("abilities.groundSlam.cooldownSeconds", 13))) {
            return;
        }

        Location center = entity.getLocation();
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.4f, 0.7f);

        // Draws five rings, at 2, 4, 6, 8 and 10. Each damages everyone within its radius plus 0.5
        // for 3.5 + 0.6 × radius, so the outer ring deals 9.5 out to 10.5 blocks. A player near
        // the boss is included in all five damage calls.
        for (double radius = 2.0D; radius <= 10.0D; radius += 2.0D) {
            spawnCircle(center, Particle.FLAME, radius, 60);
            spawnCircle(center, Particle.SMOKE_LARGE, radius, 60);
            damagePlayersInRadius(center, radius + 0.5D, 3.5D + radius * 0.6D);
        }
    }

    private void meteorShower() {
        if (!cooldownReady("meteorShower", bossConfig.getInt("abilities.meteorShower.cooldownSeconds", 18))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        Location bossLoc = entity.getLocation();
        bossLoc.getWorld().playSound(bossLoc, Sound.ENTITY_GHAST_WARN, 1.3f, 0.5f);

        // The meteor count is capped at 8: two players in phase 3 give 3 + 2 + 3 = 8, and one
        // player gives 7.
        int meteors = Math.min(8, 3 + players.size() + phase);
        for (int i = 0; i < meteors; i++) {
            // Targets rotate through the players by index.
            Player target = players.get(i % players.size());
            // Each meteor starts within 4 blocks horizontally and 18 to 26 blocks above its
            // target, then flies at speed 0.7 toward the target's feet.
            Location spawn = target.getLocation().clone().add((Math.random() - 0.5D) * 8.0D, 18.0D + (Math.random() * 8.0D), (Math.random() - 0.5D) * 8.0D);
            Fireball fireball = (Fireball) spawn.getWorld().spawnEntity(spawn, EntityType.FIREBALL);
            fireball.setYield(2.0f);
            fireball.setIsIncendiary(true);
            Vector velocity = target.getLocation().toVector().subtract(spawn.toVector()).normalize().multiply(0.7D);
            fireball.setVelocity(velocity);
        }
    }

    private void flameAura() {
        if (!cooldownReady("flameAura", bossConfig.getInt("abilities.flameAura.cooldownSeconds", 5))) {
            return;
        }

        Location center = entity.getLocation().clone().add(0.0D, 1.0D, 0.0D);
        center.getWorld().spawnParticle(Particle.FLAME, center, 120, 2.0D, 1.0D, 2.0D, 0.03D);
        center.getWorld().spawnParticle(Particle.SMOKE_LARGE, center, 80, 2.0D, 1.0D, 2.0D, 0.02D);

        // The default damage is 4 + 1.5 = 5.5, dealt within 4.5 blocks of a point 1 block above
        // the boss's feet.
        damagePlayersInRadius(center, 4.5D, bossConfig.getDouble("abilities.flameAura.damage", 4.0D) + 1.5D);
        for (Player player : getAlivePartyPlayers()) {
            // 20.25 is 4.5 squared, which matches the damage radius; burning is raised to at least
            // 60 ticks.
            if (player.getLocation().distanceSquared(center) <= 20.25D) {
                player.setFireTicks(Math.max(player.getFireTicks(), 60));
            }
        }
    }
}
