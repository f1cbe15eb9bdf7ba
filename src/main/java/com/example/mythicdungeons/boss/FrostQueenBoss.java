/*
 * Frost Queen boss: the base tick calls runBehaviour once a second, and the set of abilities it
 * tries grows with the phase. Freeze and ice spikes always run, blizzard and a temporary clone
 * join from phase 2, and frost nova joins in phase 3. Each ability first claims its own cooldown
 * key with cooldownReady and reads its timing and strength from the boss config, with built-in
 * defaults. Freeze places temporary ice around a player and schedules its removal, and the clone
 * is likewise removed later by a scheduled task.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Stray;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class FrostQueenBoss extends CustomBoss {

    public FrostQueenBoss(JavaPlugin plugin,
                          DungeonInstance instance,
                          ConfigurationSection bossConfig,
                          DifficultyScaler difficultyScaler,
                          LootManager lootManager,
                          PartySystem partySystem,
                          InstanceManager instanceManager) {
        super(plugin, instance, BossType.FROST_QUEEN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        // Abilities are tried in this order on every tick, but each returns at once while its own
        // cooldown is pending, so most ticks do nothing.
        freezePlayer();
        iceSpikes();
        if (phase >= 2) {
            blizzard();
            summonClone();
        }
        if (phase >= 3) {
            frostNova();
        }
    }

    private void freezePlayer() {
        if (!cooldownReady("freezePlayer", bossConfig.getInt("abilities.freezePlayer.cooldownSeconds", 9))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        // Picks a random index from 0 to size minus 1.
        Player target = players.get((int) (Math.random() * players.size()));
        int freezeSeconds = bossConfig.getInt("abilities.freezePlayer.durationSeconds", 3);
        Location loc = target.getLocation();

        // Effect lengths are seconds times 20 ticks: the default 3 seconds gives 60 ticks.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, freezeSeconds * 20, 10, false, false, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, freezeSeconds * 20, 128, false, false, true));
        // The returned list holds only the blocks this call turned into ice, so the cleanup below
        // touches nothing else.
        List<Block> frozen = surroundWithIce(loc);

        loc.getWorld().playSound(loc, Sound.BLOCK_GLASS_BREAK, 1.0f, 0.6f);
        loc.getWorld().spawnParticle(Particle.SNOWFLAKE, loc.clone().add(0.0D, 1.0D, 0.0D), 80, 0.8D, 1.0D, 0.8D, 0.02D);

        // Melting is scheduled 2 ticks after the effects end, which is 62 ticks for the default 3
        // seconds.
        new BukkitRunnable() {
            @Override
            public void run() {
                clearIce(frozen);
            }
        }.runTaskLater(plugin, freezeSeconds * 20L + 2L);
    }

    private void iceSpikes() {
        if (!cooldownReady("iceSpikes", bossConfig.getInt("abilities.iceSpikes.cooldownSeconds", 7))) {
            return;
        }

        // Damage grows by 1 for each phase past the first: the default 9 becomes 11 in phase 3.
        double damage = bossConfig.getDouble("abilities.iceSpikes.damage", 9.0D) + (phase - 1);
        List<Player> players = getAlivePartyPlayers();
        for (Player player : players) {
            Location from = entity.getLocation().clone().add(0.0D, 1.5D, 0.0D);
            Location to = player.getLocation().clone().add(0.0D, 1.0D, 0.0D);
            Vector dir = to.toVector().subtract(from.toVector()).normalize();
            // Twelve particle points, 0.6 apart, trace a 6.6-block line toward each player, and
            // the line is drawn at any distance.
            for (int i = 0; i < 12; i++) {
                Location p = from.clone().add(dir.clone().multiply(i * 0.6D));
                p.getWorld().spawnParticle(Particle.SNOWBALL, p, 2, 0.1D, 0.1D, 0.1D, 0.0D);
            }
            // Only players within 10 blocks (100 squared) of the chest-height origin take damage.
            if (from.distanceSquared(to) <= 100.0D) {
                player.damage(damage, entity);
            }
        }
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_SKELETON_SHOOT, 1.1f, 1.2f);
    }

    private void blizzard() {
        if (!cooldownReady("blizzard", bossConfig.getInt("abilities.blizzard.cooldownSeconds", 15))) {
            return;
        }

        double dps = bossConfig.getDouble("abilities.blizzard.damagePerSecond", 4.0D);
        Location center = entity.getLocation();
        center.getWorld().playSound(center, Sound.WEATHER_RAIN_ABOVE, 1.2f, 0.8f);

        // Hits every alive party player in the instance world, not only those near the boss, with
        // 80 ticks of slowness and one hit of damagePerSecond.
        for (Player player : getAlivePartyPlayers()) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 80, 2, false, false, true));
            player.damage(dps, entity);
        }

        // Draws rings at radius 2, 3.5, 5, 6.5 and 8.
        for (double radius = 2.0D; radius <= 8.0D; radius += 1.5D) {
            spawnCircle(center, Particle.SNOWFLAKE, radius, 50);
            spawnCircle(center, Particle.CLOUD, radius, 50);
        }
    }

    private void summonClone() {
        if (!cooldownReady("summonClone", bossConfig.getInt("abilities.summonClone.cooldownSeconds", 20))) {
            return;
        }

        int duration = bossConfig.getInt("abilities.summonClone.durationSeconds", 12);
        // The offsets are random within -2.5 to 2.5 blocks on X and Z.
        Location spawn = entity.getLocation().clone().add((Math.random() - 0.5D) * 5.0D, 0.0D, (Math.random() - 0.5D) * 5.0D);

        Stray clone = (Stray) spawn.getWorld().spawnEntity(spawn, EntityType.STRAY);
        clone.customName(Component.text(ChatColor.AQUA + "Frost Clone"));
        clone.setCustomNameVisible(true);
        clone.setMetadata("md_boss_minion", new FixedMetadataValue(plugin, true));
        // Clone health is a fifth of the boss's maximum, for example 200 for a boss with 1000
        // health.
        clone.setMaxHealth(entity.getMaxHealth() * 0.2D);
        clone.setHealth(clone.getMaxHealth());

        spawn.getWorld().spawnParticle(Particle.SNOWFLAKE, spawn, 60, 0.8D, 0.8D, 0.8D, 0.02D);

        new BukkitRunnable() {
            @Override
            public void run() {
                // The clone is removed after durationSeconds unless it was killed first.
                if (!clone.isDead()) {
                    clone.remove();
                }
            }
        }.runTaskLater(plugin, duration * 20L);
    }

    private void frostNova() {
        if (!cooldownReady("frostNova", bossConfig.getInt("abilities.frostNova.cooldownSeconds", 11))) {
            return;
        }

        Location center = entity.getLocation();
        // Draws seven rings, at 1.5, 2.7, 3.9, 5.1, 6.3, 7.5 and 8.7. Each ring damages everyone
        // within its radius plus 0.25, so a player close to the boss is included in every ring's
        // damage call. A player at 8 blocks is hit only by the last ring, for 2.8 + 8.7 × 0.45 ≈
        // 6.7.
        for (double radius = 1.5D; radius <= 9.0D; radius += 1.2D) {
            spawnCircle(center, Particle.SNOW_SHOVEL, radius, 56);
            damagePlayersInRadius(center, radius + 0.25D, 2.8D + (radius * 0.45D));
        }

        center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 1.4f, 0.5f);
    }

    private List<Block> surroundWithIce(Location center) {
        List<Block> frozen = new ArrayList<>();
        int x = center.getBlockX();
        int y = center.getBlockY();
        int z = center.getBlockZ();
        // Visits the 8 columns around the player's block, skipping the centre, at feet and head
        // height, so it can place at most 16 blocks.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (Math.abs(ox) == 1 || Math.abs(oz) == 1) {
                    for (Block block : List.of(center.getWorld().getBlockAt(x + ox, y, z + oz), center.getWorld().getBlockAt(x + ox, y + 1, z + oz))) {
                        // Only air turns to ice, so that melting it leaves walls and older ice as they were
                        if (block.getType() == Material.AIR) {
                            // Physics is off, so placing the ice does not trigger neighbour block
                            // updates.
                            block.setType(Material.ICE, false);
                            frozen.add(block);
                        }
                    }
                }
            }
        }
        return frozen;
    }

    private void clearIce(List<Block> frozen) {
        for (Block block : frozen) {
            // Only blocks that are still ice are cleared, so anything broken or replaced in the
            // meantime is left alone.
            if (block.getType() == Material.ICE) {
                block.setType(Material.AIR, false);
            }
        }
    }
}
