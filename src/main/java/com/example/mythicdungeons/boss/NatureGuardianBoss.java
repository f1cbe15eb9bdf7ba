/*
 * Builds a nature-themed boss whose runBehaviour override tries vine trap, thorns aura and healing
 * totem on every call, adds an earthquake from phase 2 and a stone wall from phase 3. Each ability
 * first checks the inherited cooldownReady with its own name and a cooldown from bossConfig, and
 * returns if that check fails. Timed effects are handed to BukkitRunnable tasks that later clear
 * the thorns metadata, heal the boss from a totem each second, or turn placed stone back into air.
 * Other code is reached only through metadata on the boss and its minions.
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
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class NatureGuardianBoss extends CustomBoss {
    public NatureGuardianBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection bossConfig, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.NATURE_GUARDIAN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        // The abilities run in this fixed order. One whose cooldown is not ready just returns, so
        // a single call can fire none, some or all of them.
        vineTrap();
        thornsAura();
        spawnTotem();
        if (phase >= 2) earthquake();
        if (phase >= 3) stoneWall();
    }

    /**
     * Each alive party player has an independent 45% chance to be caught, so with three players
     * anywhere from zero to three may be rooted. Both effects last durationSeconds times 20 ticks,
     * which is 100 ticks for the default of 5.
     */
    private void vineTrap() {
        if (!cooldownReady("vineTrap", bossConfig.getInt("abilities.vineTrap.cooldownSeconds", 10))) return;
        int duration = bossConfig.getInt("abilities.vineTrap.durationSeconds", 5);
        for (Player player : getAlivePartyPlayers()) {
            if (Math.random() < 0.45) {
                // The booleans mean the effect is not ambient, shows no particles and keeps its
                // icon. Slowness uses amplifier 10.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, duration * 20, 10, false, false, true));
                player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, duration * 20, 128, false, false, true));
                player.getWorld().spawnParticle(Particle.COMPOSTER, player.getLocation().clone().add(0, 1, 0), 30, 0.4, 0.5, 0.4, 0.02);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_VINE_BREAK, 1.1f, 0.7f);
            }
        }
    }

    /**
     * The thorns flags stay on the boss for 80 ticks, which is 4 seconds. With the default
     * 6-second cooldown, they are absent for about 2 seconds between casts.
     */
    private void thornsAura() {
        if (!cooldownReady("thornsAura", bossConfig.getInt("abilities.thornsAura.cooldownSeconds", 6))) return;
        double thornsDamage = bossConfig.getDouble("abilities.thornsAura.damage", 3.0);
        // Flags picked up by the damage listener to reflect damage onto attackers
        entity.setMetadata("md_thorns", new FixedMetadataValue(plugin, true));
        entity.setMetadata("md_thorns_damage", new FixedMetadataValue(plugin, thornsDamage));
        entity.getWorld().spawnParticle(Particle.CRIT, entity.getLocation().clone().add(0, 1.2, 0), 45, 1.0, 0.8, 1.0, 0.02);

        // Both keys are removed together, so the listener never sees the flag without its damage
        // value.
        new BukkitRunnable() {
            @Override
            public void run() {
                entity.removeMetadata("md_thorns", plugin);
                entity.removeMetadata("md_thorns_damage", plugin);
            }
        }.runTaskLater(plugin, 80L);
    }

    private void spawnTotem() {
        if (!cooldownReady("spawnTotem", bossConfig.getInt("abilities.spawnTotem.cooldownSeconds", 16))) return;
        // Each horizontal offset is (random - 0.5) * 5, which places the totem within 2.5 blocks
        // of the boss on x and on z.
        Location spawn = entity.getLocation().clone().add((Math.random() - 0.5) * 5, 0, (Math.random() - 0.5) * 5);
        ArmorStand totem = (ArmorStand) spawn.getWorld().spawnEntity(spawn, EntityType.ARMOR_STAND);
        totem.setVisible(false);
        totem.setGravity(false);
        totem.setSmall(true);
        totem.setCustomName(ChatColor.GREEN + "Healing Totem");
        totem.setCustomNameVisible(true);
        totem.getEquipment().setHelmet(new ItemStack(Material.EMERALD_BLOCK));
        // The minion tag marks the totem as belonging to the boss fight.
        totem.setMetadata("md_boss_minion", new FixedMetadataValue(plugin, true));
        double healPerSecond = bossConfig.getDouble("abilities.spawnTotem.healPerSecond", 18.0);

        // The task first runs at once and then every 20 ticks. Each run heals healPerSecond until
        // 12 runs have passed, so the defaults can restore up to 12 * 18 = 216 health.
        new BukkitRunnable() {
            int elapsed = 0;
            @Override
            public void run() {
                elapsed++;
                // This check comes before the heal, so a totem that has been destroyed or a dead
                // boss stops the task without healing again.
                if (totem.isDead() || !totem.isValid() || entity.isDead()) {
                    cancel();
                    return;
                }
                double maxHealth = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                // Healing is capped at the boss's max-health attribute. For example, 290 health
                // plus 18 with a max of 300 gives 300.
                entity.setHealth(Math.min(maxHealth, entity.getHealth() + healPerSecond));
                totem.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, totem.getLocation().clone().add(0, 1.2, 0), 22, 0.4, 0.4, 0.4, 0.02);
                // After the twelfth heal the totem is removed together with its task.
                if (elapsed >= 12) {
                    totem.remove();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Players in the air at the moment of the cast are spared completely. The sound and particles
     * play even if no one is hit.
     */
    private void earthquake() {
        if (!cooldownReady("earthquake", bossConfig.getInt("abilities.earthquake.cooldownSeconds", 14))) return;
        Location center = entity.getLocation();
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.3f, 0.5f);
        center.getWorld().spawnParticle(Particle.BLOCK_CRACK, center.clone().add(0, 0.2, 0), 150, 3.0, 0.2, 3.0, 0.04, Material.DIRT.createBlockData());
        double damage = bossConfig.getDouble("abilities.earthquake.damage", 11.0);
        for (Player player : getAlivePartyPlayers()) {
            if (player.isOnGround()) {
                player.damage(damage, entity);
                // The lift is added to the player's current velocity instead of replacing it, so
                // sideways movement is kept.
                player.setVelocity(player.getVelocity().add(new Vector(0, 0.35, 0)));
            }
        }
    }

    private void stoneWall() {
        if (!cooldownReady("stoneWall", bossConfig.getInt("abilities.stoneWall.cooldownSeconds", 12))) return;
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) return;
        // Math.random() * size cast to int gives an index from 0 to size - 1. The empty check
        // above keeps it in range.
        Player target = players.get((int) (Math.random() * players.size()));
        Location center = target.getLocation();

        // Two 5-wide, 3-high walls on either side of the target; only air turns to stone, so the room stays as it was
        List<Block> raised = new ArrayList<>();
        // There are 5 x positions, 3 heights and 2 walls, so at most 30 blocks are raised. Only
        // the ones that were air are recorded.
        for (int i = -2; i <= 2; i++) {
            Location left = center.clone().add(i, 0, -2);
            Location right = center.clone().add(i, 0, 2);
            for (int h = 0; h < 3; h++) {
                for (Block block : List.of(left.clone().add(0, h, 0).getBlock(), right.clone().add(0, h, 0).getBlock())) {
                    if (block.getType() == Material.AIR) {
                        // Passing false skips physics updates, so nearby blocks do not react when
                        // stone is placed or removed.
                        block.setType(Material.MOSSY_COBBLESTONE, false);
                        raised.add(block);
                    }
                }
            }
        }

        // The default of 6 seconds becomes a 120-tick delay before the walls are taken down.
        int duration = bossConfig.getInt("abilities.stoneWall.durationSeconds", 6);
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Block block : raised) {
                    // Only recorded blocks that are still mossy cobblestone go back to air.
                    // Anything changed in the meantime is left as it is.
                    if (block.getType() == Material.MOSSY_COBBLESTONE) {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }.runTaskLater(plugin, duration * 20L);
    }
}
