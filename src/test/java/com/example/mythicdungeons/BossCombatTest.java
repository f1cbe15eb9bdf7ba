/*
 * Runs each boss type through its timed abilities and checks the exact damage, effects, minions
 * and blocks each one produces. It also covers boss scaling, phase thresholds, enrage, whom bosses
 * may target, and player damage bonuses. The helpers create an instance for Alice, raise her
 * health so nothing downs her, swap the random boss for one chosen with setboss, and advance 20
 * ticks between checks. phase sets the boss to a fraction of its health and returns Alice's health
 * loss over that span, which tests compare with fixed amounts.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import com.example.mythicdungeons.boss.CustomBoss;
import com.example.mythicdungeons.instance.DungeonInstance;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class BossCombatTest extends ServerTest {
    /**
     * Set by create and read by the helpers and tests that follow.
     */
    private DungeonInstance instance;
    private Player alice;

    /** After the given lines Alice creates a dungeon; she gets 1000 health so that no boss downs her. */
    private void create(String args, String... lines) throws Exception {
        // Extra lines, such as party setup, run before the create so the instance includes their
        // effects.
        run(lines);
        run("Alice /dungeon create " + args, "wait 2");
        alice = player("Alice");
        instance = plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId());
        tank(alice);
    }

    private static void tank(Player player) {
        // The maximum is raised first because Bukkit rejects a health value above the current
        // maximum.
        player.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
    }

    /** Stops the random boss, spawns TYPE by setboss with Alice 4 blocks in front of it, and lets one boss tick pass. */
    private LivingEntity setBoss(String type) throws Exception {
        create("NOVICE");
        // Stopping every active boss keeps the randomly chosen one from acting alongside the test
        // boss.
        plugin.getBossManager().getActiveBosses().forEach(CustomBoss::stop);
        run("op Alice", "Alice /dungeon admin setboss " + type);
        assertTrue(told("Alice", "Spawned test boss " + type));
        alice.teleport(instance.getBossLocation().clone().add(0, 0, 4));
        run("wait 20");
        // The boss is looked up by the instance's boss entity id, which after setboss refers to
        // the newly spawned boss.
        return plugin.getBossManager().getBossByEntity(instance.getBossEntityId()).getEntity();
    }

    /** Sets the boss to that part of its max health, lets one boss tick pass and answers the damage Alice took. */
    private double phase(LivingEntity boss, double part) throws Exception {
        double before = alice.getHealth();
        boss.setHealth(boss.getMaxHealth() * part);
        run("wait 20");
        return before - alice.getHealth();
    }

    private long minions(EntityType type) {
        // Only entities tagged as boss minions are counted, so ordinary mobs of the same type are
        // ignored.
        return instance.getWorld().getEntities().stream().filter(e -> e.getType() == type && e.hasMetadata("md_boss_minion")).count();
    }

    private Material block(Location at, int dx, int dz) {
        // Reads the block at the location's own height, shifted dx along x and dz along z.
        return at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY(), at.getBlockZ() + dz).getType();
    }

    @Test
    void bossSpawnsScaledChangesPhaseAt60And30PercentAndEnragesForOneAndAHalfDamage() throws Exception {
        // This is an EXPERT instance on hard with a two-member party. Bob is given extra health
        // too, since party messages reach him.
        create("EXPERT hard", "Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice");
        tank(player("Bob"));
        CustomBoss boss = plugin.getBossManager().getBossByEntity(instance.getBossEntityId());
        LivingEntity entity = boss.getEntity();
        String name = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "bosses.yml"))
                .getString("bosses." + instance.getBossType() + ".name", null);
        // The name comes from bosses.yml with a red colour code in front.
        assertEquals("\u00a7c" + name, entity.getCustomName());
        // The expected starting health is the product 1000 * 2 * 2.0 * 1.5 = 6000.
        assertEquals(1000 * 2 * 2.0 * 1.5, entity.getHealth());

        // The thresholds are inclusive. 61% and 31% produce no message, while exactly 60% and 30%
        // start phases 2 and 3.
        phase(entity, 0.61);
        assertFalse(told("Alice", "Boss phase"));
        phase(entity, 0.6);
        assertTrue(told("Alice", "Boss phase 2 started."));
        phase(entity, 0.31);
        assertFalse(told("Alice", "Boss phase 3"));
        phase(entity, 0.3);
        assertTrue(told("Bob", "Boss phase 3 started."));

        Field spawnedAt = CustomBoss.class.getDeclaredField("spawnedAt");
        spawnedAt.setAccessible(true);
        // Rewinding the private spawn time by 895 000 ms (14 min 55 s) stays short of enrage. 900
        // 000 ms (15 min) triggers it on the next tick.
        spawnedAt.setLong(boss, System.currentTimeMillis() - 895_000);
        run("wait 20");
        assertFalse(told("Alice", "enrage"));
        alice.setHealth(1000);
        alice.damage(10, entity);
        assertEquals(990, alice.getHealth());

        spawnedAt.setLong(boss, System.currentTimeMillis() - 900_000);
        run("wait 20");
        assertTrue(told("Alice", "Boss enrage activated: +50% outgoing damage."));
        alice.setHealth(1000);
        alice.damage(10, entity);
        // After enrage a 10-point hit becomes 15, so 1000 - 15 = 985.
        assertEquals(985, alice.getHealth());
        Player carol = player("Carol");
        carol.damage(10, entity);
        // Carol is outside the instance's party, so her hit is unboosted: 20 - 10 = 10 of her
        // default health.
        assertEquals(10, carol.getHealth());
    }

    @Test
    void infernalTitanBreathesFireSummonsSlamsAndRainsMeteors() throws Exception {
        LivingEntity boss = setBoss("INFERNAL_TITAN");
        // One Titan tick costs Alice 10 health, sets her burning for at least 80 ticks, and
        // summons two magma cubes and a blaze.
        assertEquals(990, alice.getHealth());
        assertTrue(alice.getFireTicks() >= 80);
        assertEquals(2, minions(EntityType.MAGMA_CUBE));
        assertEquals(1, minions(EntityType.BLAZE));

        assertEquals(30.8, phase(boss, 0.5), 1e-6);

        // Fire is cleared first so that the later fire check can only pass because of this tick.
        alice.setFireTicks(0);
        assertEquals(5.5, phase(boss, 0.25), 1e-6);
        assertTrue(alice.getFireTicks() >= 60);
        assertEquals(7, instance.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.FIREBALL).count());
    }

    @Test
    void frostQueenFreezesInIceThatMeltsAndCastsSpikesBlizzardCloneAndNova() throws Exception {
        LivingEntity boss = setBoss("FROST_QUEEN");
        Location at = alice.getLocation();
        // The freeze applies slowness with amplifier 10 plus a jump effect. It also places ice at
        // Alice's level and one block above.
        assertEquals(10, alice.getPotionEffect(PotionEffectType.SLOW).getAmplifier());
        assertNotNull(alice.getPotionEffect(PotionEffectType.JUMP));
        assertEquals(Material.ICE, block(at, 1, 0));
        assertEquals(Material.ICE, block(at.clone().add(0, 1, 0), -1, -1));
        assertEquals(991, alice.getHealth());

        // At half health the tick deals 4, slowness drops to amplifier 2, and one stray minion
        // appears.
        assertEquals(4, phase(boss, 0.5), 1e-6);
        assertEquals(2, alice.getPotionEffect(PotionEffectType.SLOW).getAmplifier());
        assertEquals(1, minions(EntityType.STRAY));

        assertTrue(phase(boss, 0.25) > 25);
        // The ice is still standing right after that tick, and 25 more ticks melt both ice blocks
        // checked.
        assertEquals(Material.ICE, block(at, 1, 0));
        run("wait 25");
        assertEquals(Material.AIR, block(at, 1, 0));
        assertEquals(Material.AIR, block(at.clone().add(0, 1, 0), -1, -1));

        // Frozen again beside a wall and older ice: the melt leaves both
        at.getWorld().getBlockAt(at.getBlockX() - 1, at.getBlockY(), at.getBlockZ()).setType(Material.STONE_BRICKS, false);
        // This ice, one block up and at +1,+1, was not placed by the freeze.
        at.getWorld().getBlockAt(at.getBlockX() + 1, at.getBlockY() + 1, at.getBlockZ() + 1).setType(Material.ICE, false);
        Field cooldowns = CustomBoss.class.getDeclaredField("cooldowns");
        cooldowns.setAccessible(true);
        ((Map<?, ?>) cooldowns.get(plugin.getBossManager().getBossByEntity(boss.getUniqueId()))).remove("freezePlayer");
        // Removing the freezePlayer cooldown entry lets the next tick freeze Alice again instead
        // of waiting out the cooldown.
        run("wait 20");
        assertEquals(Material.ICE, block(at, 1, 0));
        run("wait 65");
        assertEquals(Material.AIR, block(at, 1, 0));
        // Both the wall and the older ice survive the second melt.
        assertEquals(Material.STONE_BRICKS, block(at, -1, 0));
        assertEquals(Material.ICE, block(at.clone().add(0, 1, 0), 1, 1));
    }

    @Test
    void shadowReaperStrikesFromBehindLeavesVoidZonesSummonsShadowsAndBursts() throws Exception {
        LivingEntity boss = setBoss("SHADOW_REAPER");
        // The opening strike costs 22 health and leaves the invisible boss 1.8 blocks from Alice.
        assertEquals(978, alice.getHealth());
        assertEquals(1.8, boss.getLocation().distance(alice.getLocation()), 1e-6);
        assertNotNull(boss.getPotionEffect(PotionEffectType.INVISIBILITY));

        // At half health the tick deals 5 and four zombie minions appear. At a quarter, 25 more
        // damage is added on top.
        assertEquals(5, phase(boss, 0.5), 1e-6);
        assertEquals(4, minions(EntityType.ZOMBIE));

        assertEquals(5 + 25, phase(boss, 0.25), 1e-6);
    }

    @Test
    void stormHeraldChainsLightningCrashesAndShieldsReflectingHitsThenPulses() throws Exception {
        LivingEntity boss = setBoss("STORM_HERALD");
        // The opening attack also costs 22 and applies slowness with amplifier 1.
        assertEquals(978, alice.getHealth());
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SLOW).getAmplifier());

        phase(boss, 0.5);
        alice.setHealth(1000);
        // Hitting for 50 while the shield is up returns 10 to Alice (1000 - 10 = 990), and the
        // reflection is reported in chat.
        run("Alice hit boss 50");
        assertEquals(990, alice.getHealth());
        assertTrue(told("Alice", "Electric Shield reflected 10.0 damage."));

        assertTrue(phase(boss, 0.25) >= 22.1 - 1e-6);
    }

    @Test
    void natureGuardianThornsHurtAttackersTotemHealsQuakeAndStoneWalls() throws Exception {
        LivingEntity boss = setBoss("NATURE_GUARDIAN");
        assertEquals(1, minions(EntityType.ARMOR_STAND));
        // A 10-point hit costs Alice 3 through thorns, leaving 997.
        run("Alice hit boss 10");
        assertEquals(997, alice.getHealth());

        assertEquals(11, phase(boss, 0.5), 1e-6);
        // The boss was set to half its maximum and then healed 18 during the tick.
        assertEquals(boss.getMaxHealth() * 0.5 + 18, boss.getHealth(), 1e-6);

        phase(boss, 0.2);
        Location at = alice.getLocation();
        // At 20% health, stone walls rise two blocks north at Alice's level, and two east, two
        // south and two blocks up.
        assertEquals(Material.MOSSY_COBBLESTONE, block(at, 0, -2));
        assertEquals(Material.MOSSY_COBBLESTONE, block(at.clone().add(0, 2, 0), 2, 2));
    }

    @Test
    void bossesAndMinionsTargetOnlyTheOwningPartyInsideTheInstance() throws Exception {
        LivingEntity boss = setBoss("INFERNAL_TITAN");
        // Bob gets his own instance and Carol a party without one; both are then placed beside
        // Alice.
        run("Bob /dungeon create NOVICE", "Carol /party create", "wait 2");
        Entity minion = instance.getWorld().getEntities().stream().filter(e -> e.hasMetadata("md_boss_minion")).findFirst().orElseThrow();
        Player bob = player("Bob");
        Player carol = player("Carol");
        bob.teleport(alice.getLocation());
        carol.teleport(alice.getLocation());

        // Targeting is allowed only for Alice's party inside the instance. Back in the main world,
        // even Alice cannot be targeted.
        assertFalse(cancelled(boss, alice));
        assertFalse(cancelled(minion, alice));
        assertTrue(cancelled(boss, bob));
        assertTrue(cancelled(minion, bob));
        assertTrue(cancelled(boss, carol));
        alice.teleport(server.getWorld("world").getSpawnLocation());
        assertTrue(cancelled(boss, alice));
    }

    private boolean cancelled(Entity entity, Player target) {
        return server.getPluginManager().callEvent(new EntityTargetEvent(entity, target)).isCancelled();
    }

    @Test
    void playerDamageGetsSneakBackstabAndWeaknessBonusesInsideAnInstanceAndIsRecorded() throws Exception {
        LivingEntity boss = setBoss("INFERNAL_TITAN");
        // A 10-point hit lands as 10 plain, 12.5 when sneaking, 15 from behind and 13.5 with a
        // trident. These add up to the 51 recorded.
        assertEquals(10, hit(boss), 1e-6);
        alice.setSneaking(true);
        assertEquals(12.5, hit(boss), 1e-6);
        alice.setSneaking(false);
        alice.teleport(boss.getLocation().add(0, 0, -4));
        assertEquals(15, hit(boss), 1e-6);
        alice.teleport(boss.getLocation().add(0, 0, 4));
        alice.getInventory().setItemInMainHand(new ItemStack(Material.TRIDENT));
        assertEquals(13.5, hit(boss), 1e-6);
        assertEquals(51, instance.getCombatStats(alice.getUniqueId()).getDamageDealt(), 1e-6);

        Player dave = player("Dave");
        player("Carol").setSneaking(true);
        run("Carol hit Dave 10");
        // Outside an instance, sneaking gives no bonus: 20 - 10 = 10.
        assertEquals(10, dave.getHealth());
    }

    private double hit(LivingEntity boss) throws Exception {
        double before = boss.getHealth();
        run("Alice hit boss 10");
        return before - boss.getHealth();
    }

    @Test
    void healingInsideAnInstanceIsRecorded() throws Exception {
        create("NOVICE");
        // A 4-point regain event inside the instance is added to Alice's healing total.
        server.getPluginManager().callEvent(new EntityRegainHealthEvent(alice, 4));
        assertEquals(4, instance.getCombatStats(alice.getUniqueId()).getHealingDone(), 1e-6);
    }
}
