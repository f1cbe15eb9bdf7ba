/*
 * Adjusts dungeon combat through Bukkit events. The handlers are plain public methods that other
 * code calls with each event. When a player hits a living entity, that player gets stacking damage
 * bonuses. When a player is hit, the party system can turn a lethal hit into a downed state.
 * Damage dealt, healing and deaths are tallied in the player's instance stats. Each handler first
 * finds the player's instance through the InstanceManager and does nothing when there is none.
 * Deaths also take a share of the player's tokens from DataStorage.
 */
package com.example.mythicdungeons.combat;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Combat-focused systems:
 * - Damage modifiers (backstab, sneak criticals, elemental weaknesses)
 * - Death/respawn penalties
 * - Combat statistics recording
 */
public class CombatMechanics {
    private final JavaPlugin plugin;
    private final InstanceManager instanceManager;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;

    /**
     * Bonuses are fractions, not percentages, so 0.25 means +25% damage. These fields are set only
     * by reloadConfig.
     */
    private double criticalSneakBonus;
    private double backstabBonus;
    private double elementalWeaknessBonus;
    /**
     * Fraction of the player's token balance taken on death, read from the config key
     * combat.deathTokenPenaltyPercent.
     */
    private double deathPenaltyPercent;

    public CombatMechanics(JavaPlugin plugin, InstanceManager instanceManager, PartySystem partySystem, DataStorage dataStorage) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        // Called here so the bonus fields hold config values before any handler runs; calling it
        // later picks up config changes.
        reloadConfig();
    }

    public void reloadConfig() {
        FileConfiguration config = plugin.getConfig();
        this.criticalSneakBonus = config.getDouble("combat.criticalSneakBonus", 0.25);
        this.backstabBonus = config.getDouble("combat.backstabBonus", 0.50);
        this.elementalWeaknessBonus = config.getDouble("combat.elementalWeaknessBonus", 0.35);
        this.deathPenaltyPercent = config.getDouble("combat.deathTokenPenaltyPercent", 0.10);
    }

    public void handleDamageByEntity(EntityDamageByEntityEvent event) {
        if (event == null || event.isCancelled()) {
            return;
        }

        Entity damager = event.getDamager();
        Entity target = event.getEntity();

        // Attacker bonuses apply only when a player hits a living entity in the same world as that
        // player's instance.
        if (damager instanceof Player playerDamager && target instanceof LivingEntity targetLiving) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(playerDamager.getUniqueId());
            if (instance == null || !target.getWorld().equals(instance.getWorld())) {
                return;
            }

            // The bonuses multiply rather than add. With the defaults, a 10 damage hit while
            // sneaking, from behind, with a weapon the target is weak to becomes 10 × 1.25 × 1.5 ×
            // 1.35 = 25.3125.
            double damage = event.getDamage();

            if (playerDamager.isSneaking()) {
                damage *= 1.0 + criticalSneakBonus;
            }

            if (isBackstab(playerDamager, targetLiving)) {
                damage *= 1.0 + backstabBonus;
            }

            if (hasElementalWeaknessBonus(playerDamager.getInventory().getItemInMainHand(), targetLiving)) {
                damage *= 1.0 + elementalWeaknessBonus;
            }

            event.setDamage(damage);
            // The boosted damage, not the raw damage, is added to the attacker's damage-dealt
            // stat.
            instance.getCombatStats(playerDamager.getUniqueId()).addDamageDealt(damage);
        }

        // When a player hits a player, this branch can run after the attacker branch in the same
        // call, so the damage it sees may already be boosted.
        if (target instanceof Player playerTarget) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(playerTarget.getUniqueId());
            if (instance == null || !damager.getWorld().equals(instance.getWorld())) {
                return;
            }

            // Enrage is read from the damager's metadata key md_enraged, and the ×1.5 stacks on
            // whatever damage is already set.
            if (damager.hasMetadata("md_enraged")) {
                event.setDamage(event.getDamage() * 1.5);
            }

            // getFinalDamage includes armor and other reductions, so this predicts whether the hit
            // would kill. For example, 6 health and 7 final damage leaves -1, so the player is
            // passed to markDowned.
            double remaining = playerTarget.getHealth() - event.getFinalDamage();
            if (remaining <= 0) {
                boolean downed = partySystem.markDowned(playerTarget, instance.getInstanceId());
                if (downed) {
                    // The hit is cancelled only when markDowned returns true; otherwise it goes
                    // through and can kill. The health floor keeps a downed player at 1 or more.
                    event.setCancelled(true);
                    playerTarget.setHealth(Math.max(1.0, playerTarget.getHealth()));
                }
            }
        }
    }

    public void handleRegain(EntityRegainHealthEvent event) {
        if (event == null || event.isCancelled()) {
            return;
        }

        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return;
        }

        // Every regain counts as healing whatever its source, and unlike damage, the world is not
        // compared with the instance's world.
        instance.getCombatStats(player.getUniqueId()).addHealingDone(event.getAmount());
    }

    public void handleDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return;
        }

        instance.incrementDeathCount();
        instance.getCombatStats(player.getUniqueId()).incrementDeaths();

        int tokens = dataStorage.getTokens(player.getUniqueId());
        // The penalty is rounded down. 25 tokens at 0.10 gives 2.5, so 2 are taken; below 10
        // tokens at the default the penalty is 0 and no message is sent.
        int penalty = (int) Math.floor(tokens * deathPenaltyPercent);
        if (penalty > 0) {
            dataStorage.removeTokens(player.getUniqueId(), penalty);
            player.sendMessage(ChatColor.RED + "Death penalty: lost " + penalty + " Dungeon Tokens.");
        }
    }

    private boolean isBackstab(Player attacker, LivingEntity target) {
        Location targetLoc = target.getLocation();
        // Unit vector from the target toward the attacker; only positions matter here, and the
        // attacker's own facing plays no part.
        Vector toAttacker = attacker.getLocation().toVector().subtract(targetLoc.toVector()).normalize();
        Vector targetDirection = targetLoc.getDirection().normalize();

        // The attacker is behind the target when the target faces away from them
        double dot = targetDirection.dot(toAttacker);
        // -0.55 is the cosine of about 123 degrees, so the attacker must be more than roughly 123
        // degrees away from the direction the target faces.
        return dot < -0.55;
    }

    private boolean hasElementalWeaknessBonus(ItemStack weapon, LivingEntity target) {
        if (weapon == null) {
            return false;
        }

        // Matching uses substrings of the enum names, so WITHER also covers WITHER_SKELETON and
        // AXE also matches PICKAXE. The target groups are tested in order, and the first group
        // that matches decides the result even when the weapon fails that group's test.
        String type = target.getType().name();
        String item = weapon.getType().name();

        if (type.contains("BLAZE") || type.contains("WITHER") || type.contains("MAGMA")) {
            return item.contains("TRIDENT") || item.contains("SNOW");
        }

        if (type.contains("STRAY") || type.contains("SNOW") || type.contains("ICE")) {
            return item.contains("BLAZE") || item.contains("FIRE");
        }

        if (type.contains("EVOKER") || type.contains("ENDERMAN")) {
            return item.contains("SMITE") || item.contains("GOLD");
        }

        if (type.contains("GOLEM") || type.contains("SLIME")) {
            return item.contains("AXE") || item.contains("NETHERITE");
        }

        return false;
    }

    public void applyRespawnCompensation(Player player) {
        if (player == null) {
            return;
        }

        double maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        // Sets health to 70% of max health, never below 1; a player with 20 max health gets 14.
        player.setHealth(Math.max(1.0, Math.min(maxHealth, maxHealth * 0.7)));
    }
}
