/*
 * Tests the party commands (create, invite, accept, kick, leave, disband, info), the party HP boss
 * bar, the downed state and revives inside dungeon instances, leader hand-off on quit, and help
 * and console refusal. Commands run as console lines through ServerTest.run, which joins each
 * named player first; the short /pcreate, /pinvite, /paccept and similar forms are tested
 * alongside /party subcommands. storedMembers drains async writes before reading the database, so
 * stored members can be compared with in-memory parties. downAlice builds the shared downed setup
 * used by the revive tests.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.example.mythicdungeons.party.DownedState;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class PartyTest extends ServerTest {
    private PartySystem parties() {
        return plugin.getPartySystem();
    }

    private Party partyOf(String name) {
        return parties().getParty(player(name).getUniqueId());
    }

    /**
     * Drains async tasks first so the list reflects the latest joins and removals, then maps each
     * stored UUID to an online player's name.
     */
    private List<String> storedMembers(Party party) {
        server.getScheduler().awaitAsync();
        return plugin.getDataStorage().getPartyMembers(party.getPartyId().toString()).stream().map(id -> Bukkit.getPlayer(id).getName()).toList();
    }

    /** Alice and Bob in one party inside a fresh NOVICE instance, boss removed so it cannot hurt them; Bob downs Alice. */
    private Player downAlice() throws Exception {
        // "wait 2" lets the instance open; clearing the bosses leaves Bob's 30 damage as the only
        // harm, which is lethal for Alice's 20 health.
        run("Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice", "Alice /dungeon create NOVICE", "wait 2");
        plugin.getBossManager().clearBosses();
        run("Bob hit Alice 30");
        return player("Alice");
    }

    @Test
    void createMakesSenderLeaderAndStoresParty() throws Exception {
        // The second create must be refused while the first party stays intact.
        run("Alice /party create", "Alice /party create");

        assertEquals(player("Alice").getUniqueId(), partyOf("Alice").getLeader());
        assertEquals(List.of("Alice"), storedMembers(partyOf("Alice")));
        assertTrue(told("Alice", "You are already in a party."));
    }

    @Test
    void invitedPlayerIsToldAndAcceptJoinsLeadersParty() throws Exception {
        run("Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice");

        assertTrue(told("Bob", "Alice invited you to a party. Use /party accept Alice"));
        assertTrue(told("Bob", "You joined Alice's party."));
        assertEquals(partyOf("Alice"), partyOf("Bob"));
        // Stored members come back leader first, then Bob.
        assertEquals(List.of("Alice", "Bob"), storedMembers(partyOf("Alice")));
    }

    @Test
    void inviteAndAcceptRefusals() throws Exception {
        // A cap of 3 is applied through reloadConfig, so Alice, Bob and Dave fill the party before
        // Frank and Eve try.
        plugin.getConfig().set("maxPartySize", 3);
        parties().reloadConfig();
        player("Eve");
        // Carol already leads a party, so she gets no invite. Bob has no invite from Carol and
        // then joins Alice. As a member, Bob cannot invite Eve. Dave joins Alice, making 3, so his
        // accept from Gina, Frank's accept and Alice's later invite to Eve all fail.
        run("Carol /pcreate", "Alice /pcreate", "Alice /pinvite Bob", "Alice /pinvite Dave", "Alice /pinvite Carol",
                "Bob /paccept Carol", "Bob /paccept Alice", "Bob /pinvite Eve", "Alice /pinvite Frank",
                "Gina /pcreate", "Gina /pinvite Dave", "Dave /paccept Alice", "Dave /paccept Gina", "Frank /paccept Alice",
                "Alice /pinvite Eve");

        assertFalse(told("Carol", "invited you"), "invitee already in a party");
        assertTrue(told("Bob", "No open invite from Carol"), "no invite from that leader");
        assertFalse(told("Eve", "invited you"), "not a leader, then party full");
        assertTrue(told("Frank", "No open invite from Alice, or that party is full."), "full on accept");
        assertTrue(told("Alice", "Could not invite Eve"));
        assertNull(partyOf("Frank"));
        assertEquals(partyOf("Alice"), partyOf("Dave"), "already in a party on accept");
        assertEquals(1, partyOf("Gina").getMembers().size());
        assertEquals(3, partyOf("Alice").getMembers().size());
    }

    @Test
    void leaderKicksMemberButNeverHimself() throws Exception {
        // Bob, a member, tries to kick Carol; Alice tries to kick herself and Dave, who is outside
        // her party. Only the final kick of Bob succeeds.
        run("Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice", "Alice /party invite Carol",
                "Carol /party accept Alice", "Dave /party create", "Bob /pkick Carol", "Alice /pkick Alice", "Alice /pkick Dave",
                "Alice /party kick Bob");

        assertTrue(told("Bob", "You were kicked from the party."));
        assertNull(partyOf("Bob"));
        assertEquals(partyOf("Alice"), partyOf("Carol"), "a member cannot kick");
        assertTrue(told("Alice", "Could not kick Alice."));
        // Refusing a self-kick keeps Alice as leader.
        assertEquals(player("Alice").getUniqueId(), partyOf("Alice").getLeader());
        assertNotNull(partyOf("Dave"), "a non-member cannot be kicked");
        assertEquals(List.of("Alice", "Carol"), storedMembers(partyOf("Alice")));
    }

    @Test
    void memberLeavesAndLeaderLeavingDisbands() throws Exception {
        run("Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice", "Alice /party invite Carol",
                "Carol /party accept Alice", "Bob /party leave");

        assertTrue(told("Bob", "You left the party."));
        assertNull(partyOf("Bob"));
        assertEquals(2, partyOf("Alice").getMembers().size());

        Party party = partyOf("Alice");
        // The leader leaving disbands the party, so Carol loses it too; Bob, already out, is told
        // he has none.
        run("Alice /pleave", "Bob /pleave");
        assertNull(partyOf("Alice"));
        assertNull(partyOf("Carol"));
        // Disbanding also removes the stored member rows.
        assertTrue(storedMembers(party).isEmpty());
        assertTrue(told("Bob", "You are not in a party."));
    }

    @Test
    void partyHpBarShowsMembersHealthEverySecondAndDisbandHidesIt() throws Exception {
        run("Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice");
        player("Bob").setHealth(10);
        // 20 ticks cover one second, the bar's update period.
        run("wait 20");

        BossBar bar = partyOf("Alice").getHealthBossBar();
        assertEquals("Party HP | Alice:20 Bob:10", ChatColor.stripColor(((TextComponent) bar.name()).content()));
        // 30 of 40 health points gives 0.75.
        assertEquals(0.75f, bar.progress(), 1e-6);
        assertEquals(Set.of(bar), player("Alice").activeBossBars());
        assertEquals(Set.of(bar), player("Bob").activeBossBars());

        Party party = partyOf("Alice");
        // Bob's disband is refused because he is not leader; Alice's disband hides the bar from
        // both players.
        run("Bob /party disband", "Alice /party disband");
        assertTrue(told("Bob", "Only the party leader can disband the party."));
        assertTrue(told("Alice", "Party disbanded."));
        assertTrue(player("Alice").activeBossBars().isEmpty());
        assertTrue(player("Bob").activeBossBars().isEmpty());
        assertNull(partyOf("Bob"));
        assertTrue(storedMembers(party).isEmpty());
    }

    @Test
    void infoShowsLeaderMembersAndSize() throws Exception {
        run("Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice", "Bob /pinfo", "Carol /party info");

        assertTrue(told("Bob", "Party leader: Alice"));
        // The size shows against the default cap of 5.
        assertTrue(told("Bob", "Members (2/5): Alice, Bob"));
        assertTrue(told("Carol", "You are not in a party."));
    }

    @Test
    void reviveCommandNeedsSamePartyAndReach() throws Exception {
        Player alice = downAlice();
        Player carol = player("Carol");
        run("Carol /party create");
        carol.teleport(alice.getLocation());
        // Carol stands on Alice but belongs to another party. Bob steps 3.1 away from where he
        // started and is too far. Stepping back 0.2 then brings him within reach.
        run("Carol /party revive Alice", "Bob move 3.1 0", "Bob /previve Alice");
        assertTrue(parties().isDowned(alice.getUniqueId()));
        assertTrue(told("Carol", "Cannot revive Alice."));
        assertTrue(told("Bob", "Cannot revive Alice."));

        run("Bob move -0.2 0", "Bob /party revive Alice");
        assertFalse(parties().isDowned(alice.getUniqueId()));
        // A revive sets health to 8 and removes the slowness from being downed.
        assertEquals(8.0, alice.getHealth());
        assertNull(alice.getPotionEffect(PotionEffectType.SLOW));
        assertTrue(told("Alice", "You were revived by Bob."));
        assertTrue(told("Bob", "You revived Alice."));
    }

    @Test
    void lethalDamageInInstanceDownsInstead() throws Exception {
        Player alice = downAlice();

        assertFalse(alice.isDead());
        // Instead of dying, the downed player keeps at least 1 health.
        assertTrue(alice.getHealth() >= 1.0);
        assertTrue(parties().isDowned(alice.getUniqueId()));
        for (PotionEffectType type : List.of(PotionEffectType.SLOW, PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS)) {
            assertNotNull(alice.getPotionEffect(type), type.toString());
        }
        assertTrue(told("Alice", "You are downed."));
    }

    @Test
    void downedPlayerCannotMoveHorizontallyUntilHeLeavesTheInstance() throws Exception {
        Player alice = downAlice();
        double x = alice.getLocation().getX();
        // Bob moving the same 2 blocks shows the move command works, so Alice's unchanged X comes
        // from being downed.
        run("Alice move 2 0", "Bob move 2 0");

        assertEquals(x, alice.getLocation().getX());
        assertEquals(x + 2, player("Bob").getLocation().getX());

        // Leaving the instance ends the downed state and puts her at the main-world spawn, where
        // she moves freely.
        run("Alice /dungeon leave", "Alice move 2 0");
        assertFalse(parties().isDowned(alice.getUniqueId()));
        assertEquals(Bukkit.getWorld("world").getSpawnLocation().getX() + 2, alice.getLocation().getX());
    }

    @Test
    void rightClickingDownedPartyMemberRevives() throws Exception {
        Player alice = downAlice();
        // Carol is not in Alice's party, so her right-click is refused, while Bob's revives.
        run("Carol use Alice", "Bob use Alice");

        assertTrue(told("Carol", "Cannot revive this player."));
        assertFalse(parties().isDowned(alice.getUniqueId()));
        assertTrue(told("Alice", "You were revived by Bob."));
    }

    @Test
    void downedPlayerDiesWhenReviveTimeRunsOut() throws Exception {
        Player alice = downAlice();
        DownedState state = parties().getDownedState(alice.getUniqueId());
        Field expiresAt = DownedState.class.getDeclaredField("expiresAt");
        expiresAt.setAccessible(true);
        // Reflection sets the private expiry into the past, so within the next second of ticks the
        // expiry is found and Alice is killed.
        expiresAt.setLong(state, System.currentTimeMillis() - 1);
        run("wait 20");

        assertTrue(alice.isDead());
        assertFalse(parties().isDowned(alice.getUniqueId()));
    }

    @Test
    void leaderQuitHandsPartyOnAndEmptyInstanceClosesAbandoned() throws Exception {
        // The leader quits inside the instance; Bob inherits leadership, and the world stays while
        // he remains.
        run("Alice /party create", "Alice /party invite Bob", "Bob /party accept Alice", "Alice /dungeon create NOVICE", "wait 2",
                "Alice quit");
        String id = plugin.getInstanceManager().getActiveInstances().get(0).getInstanceId();

        assertTrue(told("Bob", "You are now the party leader."));
        assertEquals(player("Bob").getUniqueId(), partyOf("Bob").getLeader());
        assertNotNull(Bukkit.getWorld("md_instance_" + id));

        // Once the last member quits, the instance closes, its world unloads and its row is marked
        // ABANDONED.
        run("Bob quit");
        server.getScheduler().awaitAsync();
        assertTrue(plugin.getInstanceManager().getActiveInstances().isEmpty());
        assertNull(Bukkit.getWorld("md_instance_" + id));
        assertEquals(List.of("ABANDONED"), query("SELECT status FROM dungeons WHERE id = '" + id + "'"));
    }

    @Test
    void noOrUnknownSubcommandShowsHelpAndConsoleIsRefused() throws Exception {
        // Covers no subcommand, an unknown subcommand, a missing argument and an offline target.
        run("Alice /party", "Bob /party dance", "Carol /party invite", "Carol /party invite Nobody");
        List<String> console = new ArrayList<>();
        // Console replies go into the list, and the console is refused.
        server.dispatch(console::add, "party create");

        assertTrue(told("Alice", "Party commands:"));
        assertTrue(told("Bob", "/party revive <player>"));
        assertTrue(told("Carol", "Usage: /party invite <player>"));
        assertTrue(told("Carol", "Target player not online."));
        assertEquals(List.of("Only players can use party commands."), console);
    }
}
