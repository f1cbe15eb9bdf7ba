/*
 * Covers the dungeon instance lifecycle: creating an instance world with its generated rooms,
 * corridors, chests and boss; enter and leave rules; the queue behind maxActiveInstances; and
 * timeout and closing. It also covers rules inside instances, including building, locked chests,
 * the death penalty, respawning and world unloading, as well as help and tab completion. Instances
 * are found from a player's id, and status reads the stored dungeon row, so database state is
 * checked alongside the world.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.RoomCategory;
import com.example.mythicdungeons.instance.DungeonInstance;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class InstanceTest extends ServerTest {
    /**
     * Alice leads the party and Bob joins, giving two members.
     */
    private static final String[] PARTY = {"Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice"};

    private DungeonInstance dungeon(String name) {
        return plugin.getInstanceManager().getInstanceByPlayer(player(name).getUniqueId());
    }

    private String status(String id) throws Exception {
        // Joins with commas every status stored for the id; a single row gives just its status.
        return String.join(",", query("SELECT status FROM dungeons WHERE id = '" + id + "'"));
    }

    private void assertAt(Location expected, Player p) {
        assertEquals(expected.getWorld(), p.getWorld());
        // Checks the same world and a squared distance of zero within 1e-6.
        assertEquals(0.0, expected.distanceSquared(p.getLocation()), 1e-6);
    }

    private <T extends Event & Cancellable> boolean cancelled(T event) {
        return server.getPluginManager().callEvent(event).isCancelled();
    }

    @Test
    void createBuildsTheRoomsSendsThePartyToTheStartAndSpawnsTheBoss() throws Exception {
        // Seed 14: a layout that lost its treasure room to the boss room, with no normal room left to convert
        Field random = DungeonGenerator.class.getDeclaredField("random");
        // Replacing the generator's private Random with seed 14 makes the layout repeatable.
        random.setAccessible(true);
        random.set(plugin.getDungeonGenerator(), new Random(14));
        run(PARTY);
        // Carol has no party and names no tier, yet still gets an instance as the leader of her
        // own new party.
        run("Alice /dungeon create NOVICE", "Carol /dungeon create", "wait 2");

        DungeonInstance d = dungeon("Alice");
        World world = Bukkit.getWorld("md_instance_" + d.getInstanceId());
        assertEquals(world, d.getWorld());
        assertTrue(told("Alice", "Entering dungeon instance " + d.getInstanceId() + " [NOVICE]"));
        assertAt(d.getStartLocation(), player("Alice"));
        assertAt(d.getStartLocation(), player("Bob"));
        assertEquals("ACTIVE", status(d.getInstanceId()));

        List<RoomCategory> categories = d.getRooms().stream().map(DungeonRoom::getCategory).toList();
        // At least five rooms are not corridors, and all five categories appear.
        assertTrue(categories.stream().filter(c -> c != RoomCategory.CORRIDOR).count() >= 5);
        assertTrue(categories.containsAll(List.of(RoomCategory.START, RoomCategory.CORRIDOR, RoomCategory.TREASURE, RoomCategory.TRAP, RoomCategory.BOSS)));
        // Twenty more layouts in fresh worlds check that each treasure, trap and boss room uses a
        // template whose id names its category.
        for (int i = 0; i < 20; i++) {
            World generated = new WorldCreator("generated_" + i).createWorld();
            for (DungeonRoom room : plugin.getDungeonGenerator().generateDungeon(generated, DungeonTier.NOVICE).getRooms()) {
                String template = room.getTemplateId();
                assertTrue(room.getCategory() != RoomCategory.TREASURE || template.contains("treasure"), template);
                assertTrue(room.getCategory() != RoomCategory.TRAP || template.contains("trap"), template);
                assertTrue(room.getCategory() != RoomCategory.BOSS || template.contains("boss"), template);
            }
        }
        assertEquals(Material.SMOOTH_STONE, world.getBlockAt(0, 80, 0).getType());
        // From each room to its east and south neighbours: a floor with two blocks of air over it, past the room's middle
        for (DungeonRoom a : d.getRooms()) {
            for (DungeonRoom b : d.getRooms()) {
                int dx = b.getGridX() - a.getGridX();
                int dz = b.getGridZ() - a.getGridZ();
                // Keeps only pairs where b is one cell east (dx 1, dz 0) or south (dx 0, dz 1).
                // Diagonals give a non-zero product, and west or north give a sum of -1. Those
                // pairs are already checked from the other room.
                if (dx * dz != 0 || dx + dz != 1) {
                    continue;
                }
                // Walks 3 to 31 blocks from a's location toward b, expecting a floor at y 80 with
                // air at 81 and 82.
                for (int i = 3; i <= 31; i++) {
                    Location at = a.getWorldLocation().clone().add(dx * i, 0, dz * i);
                    assertTrue(world.getBlockAt(at.getBlockX(), 80, at.getBlockZ()).getType() != Material.AIR, at.toString());
                    assertEquals(Material.AIR, world.getBlockAt(at.getBlockX(), 81, at.getBlockZ()).getType(), at.toString());
                    assertEquals(Material.AIR, world.getBlockAt(at.getBlockX(), 82, at.getBlockZ()).getType(), at.toString());
                }
            }
        }
        for (DungeonRoom room : d.getRooms()) {
            Location c = room.getWorldLocation();
            if (room.getCategory() == RoomCategory.TREASURE) {
                // Each treasure room holds two chests side by side on level 81, at the centre and
                // one block east.
                assertEquals(Material.CHEST, world.getBlockAt(c.getBlockX(), 81, c.getBlockZ()).getType());
                assertEquals(Material.CHEST, world.getBlockAt(c.getBlockX() + 1, 81, c.getBlockZ()).getType());
            }
        }

        // The boss is found by md_boss metadata. Its id and position must match the instance, with
        // a lodestone under it.
        Entity boss = world.getEntities().stream().filter(e -> e.hasMetadata("md_boss")).findFirst().orElseThrow();
        assertEquals(d.getBossEntityId(), boss.getUniqueId());
        assertEquals(0.0, d.getBossLocation().distanceSquared(boss.getLocation()), 1e-6);
        assertEquals(Material.LODESTONE, world.getBlockAt(d.getBossLocation().getBlockX(), 81, d.getBossLocation().getBlockZ()).getType());

        UUID carol = player("Carol").getUniqueId();
        assertEquals(carol, plugin.getPartySystem().getParty(carol).getLeader());
        assertNotNull(dungeon("Carol"));
        assertEquals(2, plugin.getInstanceManager().getActiveInstances().size());
    }

    @Test
    void createEnterAndLeaveRefuseWhatTheRulesForbid() throws Exception {
        run(PARTY);
        // Bob is refused as a non-leader, and Alice's second create is refused while her instance
        // is active.
        run("Alice /dungeon create", "wait 2", "Bob /dungeon create", "Alice /dungeon create", "wait 2");
        String id = dungeon("Alice").getInstanceId();

        assertTrue(told("Bob", "Only the party leader can start a dungeon."));
        assertTrue(told("Alice", "Your party already has an active dungeon instance."));
        assertEquals(1, plugin.getInstanceManager().getActiveInstances().size());

        // Carol, outside the party, cannot enter. An unknown id gives the same refusal, and
        // leaving while outside any instance is refused.
        run("Carol /dungeon enter " + id, "Alice /dungeon enter nosuchid", "Carol /dungeon leave");
        assertTrue(told("Carol", "Could not enter that instance."));
        assertTrue(told("Alice", "Could not enter that instance."));
        assertTrue(told("Carol", "You are not inside a dungeon instance."));
        assertEquals("world", player("Carol").getWorld().getName());
        assertNull(dungeon("Carol"));
    }

    @Test
    void pastMaxActiveInstancesThePartyIsQueuedAndCreatedWhenASlotFrees() throws Exception {
        Path config = new File(plugin.getDataFolder(), "config.yml").toPath();
        // The limit is lowered by rewriting the config file and then reloading plugin state.
        Files.writeString(config, Files.readString(config).replace("maxActiveInstances: 10", "maxActiveInstances: 1"));
        plugin.reloadPluginState();

        // Both of Bob's creates are queued while the single slot is taken, so the queue size is 2.
        run("Alice /dungeon create", "wait 2", "Bob /dungeon create", "Bob /dungeon create", "wait 2", "Bob /dungeon list");
        assertTrue(told("Bob", "All dungeon instances are currently busy. Your party was queued."));
        assertTrue(told("Bob", "Queue size: 2"));
        assertNull(dungeon("Bob"));

        // Alice is the only member of her party, so her leave closes her instance. Within 50 ticks
        // the queue gives the freed slot to Bob.
        run("Alice /dungeon leave", "wait 50");
        assertTrue(told("Bob", "Entering dungeon instance " + dungeon("Bob").getInstanceId()));
        // A second slot: Bob's party, which has its instance, gets no second one from its second request
        Files.writeString(config, Files.readString(config).replace("maxActiveInstances: 1", "maxActiveInstances: 2"));
        plugin.reloadPluginState();
        // After the wait the queue has drained, yet only Bob's single instance is active.
        run("wait 100");
        assertEquals(0, plugin.getInstanceManager().getQueueSize());
        assertEquals(1, plugin.getInstanceManager().getActiveInstances().size());
    }

    @Test
    void enterTakesAMemberBackToTheStartRoom() throws Exception {
        run(PARTY);
        // Alice leaves while Bob stays, so the instance survives and is found through Bob.
        run("Alice /dungeon create", "wait 2", "Alice /dungeon leave");
        DungeonInstance d = dungeon("Bob");
        assertEquals("world", player("Alice").getWorld().getName());

        // Entering by id puts her back at the start and links her to the same instance.
        run("Alice /dungeon enter " + d.getInstanceId());
        assertTrue(told("Alice", "Entered dungeon instance " + d.getInstanceId()));
        assertAt(d.getStartLocation(), player("Alice"));
        assertEquals(d, dungeon("Alice"));
    }

    @Test
    void leaveSendsToSpawnAndTheLastOneOutClosesTheInstance() throws Exception {
        run(PARTY);
        run("Alice /dungeon create", "wait 2", "Alice /dungeon leave");
        DungeonInstance d = dungeon("Bob");
        String name = d.getWorld().getName();
        UUID boss = d.getBossEntityId();

        assertTrue(told("Alice", "You left the dungeon instance."));
        assertAt(Bukkit.getWorld("world").getSpawnLocation(), player("Alice"));
        // The world stays loaded because Bob is still inside.
        assertNotNull(Bukkit.getWorld(name));

        run("Bob /dungeon leave");
        assertAt(Bukkit.getWorld("world").getSpawnLocation(), player("Bob"));
        // The last leave marks the row ABANDONED, unloads the world, and drops both the instance
        // and its boss.
        assertEquals("ABANDONED", status(d.getInstanceId()));
        assertNull(Bukkit.getWorld(name));
        assertTrue(plugin.getInstanceManager().getActiveInstances().isEmpty());
        assertNull(plugin.getBossManager().getBossByEntity(boss));
        // Even 60 ticks later, neither player gets a boss reward message.
        run("wait 60");
        assertFalse(told("Alice", "Boss reward") || told("Bob", "Boss reward"));

        // Dave left the party but not the world: it cannot unload, so its folder stays
        run("Carol /party create", "Carol /party invite Dave", "Dave /party accept Carol", "Carol /dungeon create", "wait 2");
        File level = new File(Bukkit.getWorldContainer(), dungeon("Carol").getWorld().getName() + "/level.dat");
        // Creates the world folder with a level.dat, asserting that both creation steps succeed.
        assertTrue(level.getParentFile().mkdirs() && level.createNewFile());
        run("Dave /party leave", "Carol /dungeon leave");
        assertTrue(level.exists());
    }

    @Test
    void listShowsTheInstancesAndTheQueue() throws Exception {
        run("Alice /dungeon create APPRENTICE", "wait 2", "Alice /dungeon list");
        String id = dungeon("Alice").getInstanceId();

        assertTrue(told("Alice", "Active instances: 1/10"));
        // The list line starts with the id, then the tier, then the party.
        assertTrue(messages("Alice").stream().anyMatch(m -> m.startsWith(id + " | Tier APPRENTICE | Party ")));
        assertTrue(told("Alice", "Queue size: 0"));
    }

    @Test
    void anInstancePastItsTimeoutClosesTimeout() throws Exception {
        run("Alice /dungeon create", "wait 2");
        DungeonInstance d = dungeon("Alice");
        Field created = DungeonInstance.class.getDeclaredField("createdTime");
        created.setAccessible(true);
        // Rewinds the creation time by 61 minutes, which is 3 660 000 ms.
        created.setLong(d, d.getCreatedTime() - 61 * 60_000L);

        // Within 100 ticks the instance closes as TIMEOUT, its world unloads, and Alice is back in
        // the main world.
        server.tick(100);
        assertEquals("TIMEOUT", status(d.getInstanceId()));
        assertNull(Bukkit.getWorld(d.getWorld().getName()));
        assertEquals("world", player("Alice").getWorld().getName());
    }

    @Test
    void buildingInsideAnInstanceIsCancelledUnlessAdmin() throws Exception {
        run("Alice /dungeon create", "wait 2");
        Block block = dungeon("Alice").getWorld().getBlockAt(3, 81, 3);
        Player alice = player("Alice");

        assertTrue(cancelled(new BlockBreakEvent(block, alice)));
        assertTrue(cancelled(new BlockPlaceEvent(block, alice)));
        assertTrue(told("Alice", "Building is disabled inside dungeon instances."));
        // A break in the main world is not cancelled.
        assertFalse(cancelled(new BlockBreakEvent(Bukkit.getWorld("world").getBlockAt(3, 64, 3), player("Bob"))));

        run("op Alice");
        // As an operator, Alice may break and place inside the instance.
        assertFalse(cancelled(new BlockBreakEvent(block, alice)));
        assertFalse(cancelled(new BlockPlaceEvent(block, alice)));
    }

    @Test
    void aChestIsLockedByAMonsterThenGivesLootOnceAndBecomesABarrel() throws Exception {
        run("Alice /dungeon create", "wait 2");
        World world = dungeon("Alice").getWorld();
        Block chest = world.nearestBlock(player("Alice").getLocation(), Material.CHEST);
        String open = "Alice open " + chest.getX() + " " + chest.getY() + " " + chest.getZ();
        // A zombie 3 blocks east and 3 south of the chest keeps it locked.
        Entity zombie = world.spawnEntity(chest.getLocation().add(3, 0, 3), EntityType.ZOMBIE);

        run(open);
        assertTrue(told("Alice", "Clear all enemies in this room before opening the chest."));
        assertEquals(Material.CHEST, chest.getType());

        zombie.remove();
        run(open);
        assertTrue(told("Alice", "Treasure claimed."));
        assertEquals(Material.BARREL, chest.getType());
        // The claim adds exactly one stack and turns the chest into a barrel.
        assertEquals(1, player("Alice").getInventory().getContents().stream().filter(Objects::nonNull).count());

        run(open);
        assertTrue(told("Alice", "This chest was already looted."));
        // A third open is refused and adds nothing to the inventory.
        assertEquals(1, player("Alice").getInventory().getContents().stream().filter(Objects::nonNull).count());
    }

    @Test
    void dyingInsideAnInstanceCountsTheDeathAndTakesTheTokenPenalty() throws Exception {
        run("Alice /dungeon create", "wait 2");
        Player alice = player("Alice");
        plugin.getDataStorage().addTokens(alice.getUniqueId(), 100);
        // Waits for the asynchronous storage write so the balance is 100 before Alice dies.
        server.getScheduler().awaitAsync();

        alice.setHealth(0);
        server.getScheduler().awaitAsync();
        DungeonInstance d = dungeon("Alice");
        assertEquals(1, d.getDeathCount());
        assertEquals(1, d.getCombatStats(alice.getUniqueId()).getDeaths());
        // The death penalty takes 10 tokens: 100 - 10 = 90.
        assertEquals(90, plugin.getDataStorage().getTokens(alice.getUniqueId()));
        assertTrue(told("Alice", "Death penalty: lost 10 Dungeon Tokens."));
    }

    @Test
    void respawnInAnInstanceIsAtTheStartRoomNotDownedAndAt70PercentHealth() throws Exception {
        run(PARTY);
        // Bob's 30-point hit leaves Alice downed rather than dead.
        run("Alice /dungeon create", "wait 2", "Bob hit Alice 30");
        Player alice = player("Alice");
        assertTrue(plugin.getPartySystem().isDowned(alice.getUniqueId()));

        alice.setHealth(0);
        // Respawning puts her at the start room with the downed state and its slowness cleared.
        run("Alice respawn");
        assertAt(dungeon("Alice").getStartLocation(), alice);
        assertFalse(plugin.getPartySystem().isDowned(alice.getUniqueId()));
        assertNull(alice.getPotionEffect(PotionEffectType.SLOW));

        run("wait 2");
        // After 2 ticks her health is set to 14, which is 70% of the default 20.
        assertEquals(14.0, alice.getHealth(), 1e-6);
        assertTrue(told("Alice", "You respawned at the start room."));
    }

    @Test
    void anInstanceWorldCannotBeUnloadedButAnotherWorldCan() throws Exception {
        run("Alice /dungeon create", "wait 2");
        World instanceWorld = dungeon("Alice").getWorld();
        World other = new WorldCreator("other").createWorld();

        // Unloading is refused for the instance world, while the other newly created world unloads
        // normally.
        assertFalse(Bukkit.unloadWorld(instanceWorld, false));
        assertNotNull(Bukkit.getWorld(instanceWorld.getName()));
        assertTrue(Bukkit.unloadWorld(other, false));
        assertNull(Bukkit.getWorld("other"));
    }

    @Test
    void helpForNoOrUnknownSubcommandAndConsoleRefused() throws Exception {
        run("Alice /dungeon", "Alice /dungeon dance");
        // Both a missing and an unknown subcommand show the help text.
        assertEquals(2, messages("Alice").stream().filter(m -> m.equals("Dungeon commands:")).count());
        assertTrue(told("Alice", "/dungeon enter <instanceId>"));

        List<String> console = new ArrayList<>();
        // The console gets only the refusal line.
        server.dispatch(console::add, "dungeon list");
        assertEquals(List.of("Only players can use dungeon commands."), console);
    }

    @Test
    void tabCompletionOffersSubcommandsTiersBossesPlayersAndRarities() throws Exception {
        Player alice = player("Alice");
        player("Bob");
        PluginCommand command = plugin.getCommand("dungeon");

        // The prefix l matches three subcommands, returned in this order.
        assertEquals(List.of("leave", "list", "leaderboard"), command.tabComplete(alice, "dungeon", new String[]{"l"}));
        assertEquals(List.of("NOVICE"), command.tabComplete(alice, "dungeon", new String[]{"create", "n"}));
        // An empty prefix after leaderboard offers five options.
        assertEquals(5, command.tabComplete(alice, "dungeon", new String[]{"leaderboard", ""}).size());
        assertEquals(List.of("setboss"), command.tabComplete(alice, "dungeon", new String[]{"admin", "s"}));
        assertEquals(List.of("MASTER"), command.tabComplete(alice, "dungeon", new String[]{"admin", "create", "m"}));
        assertEquals(List.of("FROST_QUEEN"), command.tabComplete(alice, "dungeon", new String[]{"admin", "setboss", "f"}));
        assertEquals(List.of("Bob"), command.tabComplete(alice, "dungeon", new String[]{"admin", "giveloot", "b"}));
        assertEquals(List.of("EPIC"), command.tabComplete(alice, "dungeon", new String[]{"admin", "giveloot", "Bob", "e"}));
    }
}
