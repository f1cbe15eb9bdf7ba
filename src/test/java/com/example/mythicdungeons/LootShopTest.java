/*
 * Tests token balances, the token shop, boss rewards with the run leaderboard, loot rolls within a
 * rarity, and the weekly competition payout, all driven through console lines that ServerTest
 * runs. Token storage works off the main thread, so each balance read goes through tokens(), which
 * calls settle() first. Leaderboard replies come from async queries, so waitUntilTold polls by
 * ticking the server until the text arrives. Each test gets a fresh server and data folder, so
 * players start with no tokens, as the "current: 0" refusal shows.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.example.mythicdungeons.dungeon.DungeonTier;

class LootShopTest extends ServerTest {
    /**
     * Waits for pending async work before reading, so a read right after addTokens or a purchase
     * sees its writes.
     */
    private int tokens(String name) throws InterruptedException {
        settle();
        return plugin.getDataStorage().getTokens(player(name).getUniqueId());
    }

    /** Lets the plugin's CompletableFuture queries and the async database writes they start finish. */
    private void settle() throws InterruptedException {
        // Sleeps first and then drains the scheduler's async tasks, so a future that finishes
        // during the sleep and queues a write is still waited for.
        Thread.sleep(200);
        server.getScheduler().awaitAsync();
    }

    private void waitUntilTold(String name, String text) throws InterruptedException {
        // Polls for at most 400 ticks with 5 ms pauses each, about 2 s, and stops as soon as the
        // text arrives; the final assert reports the missing text.
        for (int i = 0; i < 400 && !told(name, text); i++) {
            server.tick(1);
            Thread.sleep(5);
        }
        assertTrue(told(name, text), text);
    }

    @Test
    void joiningShowsTheStoredTokens() throws Exception {
        plugin.getDataStorage().addTokens(player("Alice").getUniqueId(), 30);
        run("Alice quit");
        settle();
        // run makes Alice join again before "where" executes, so the join greeting reads the
        // stored 30.
        run("Alice where");
        assertTrue(told("Alice", "Dungeon Tokens: 30"));
    }

    @Test
    void tokenChangesInOneTickAllCount() throws Exception {
        UUID alice = player("Alice").getUniqueId();
        plugin.getDataStorage().addTokens(alice, 100);
        plugin.getDataStorage().addTokens(alice, 50);
        // Three changes in one tick: 100 + 50 − 30 = 120, so none may overwrite another.
        plugin.getDataStorage().removeTokens(alice, 30);
        assertEquals(120, tokens("Alice"));
        // Removing more than the balance of 120 leaves 0 rather than a negative balance.
        plugin.getDataStorage().removeTokens(alice, 500);
        assertEquals(0, tokens("Alice"));
    }

    @Test
    void shopSellsForTokensAndClicksNeverMoveItems() throws Exception {
        run("Alice /dungeon shop");
        Inventory shop = player("Alice").getOpenInventory();
        // The shop is a 27-slot, three-row chest.
        assertEquals(27, shop.getContents().size());
        ItemStack listed = shop.getItem(10);

        // With 0 tokens the 120-token item is refused, and the click must leave the listed item in
        // place.
        run("Alice click 10");
        assertTrue(told("Alice", "Not enough tokens. Required: 120, current: 0"));
        assertTrue(listed.isSimilar(shop.getItem(10)));

        plugin.getDataStorage().addTokens(player("Alice").getUniqueId(), 200);
        settle();
        // The click on slot 4 must buy nothing, which the 200 − 120 = 80 balance confirms.
        run("Alice click 10", "Alice click 4");
        assertTrue(told("Alice", "Purchased item for 120 tokens."));
        assertEquals(80, tokens("Alice"));
        assertEquals(Material.GOLDEN_APPLE, player("Alice").getInventory().getItem(0).getType());
        assertTrue(listed.isSimilar(shop.getItem(10)));

        // With a full inventory the bought item drops at her feet
        for (int slot = 1; slot < 36; slot++) {
            // Slot 0 still holds the apple bought earlier.
            player("Alice").getInventory().setItem(slot, new ItemStack(Material.STONE));
        }
        // 80 + 40 = 120, exactly the price, so the balance ends at 0.
        plugin.getDataStorage().addTokens(player("Alice").getUniqueId(), 40);
        settle();
        run("Alice click 10");
        assertEquals(0, tokens("Alice"));
        // The dropped purchase appears as an Item entity in her world.
        assertTrue(player("Alice").getWorld().getEntities().stream()
                .anyMatch(e -> e instanceof Item item && item.getItemStack().getType() == Material.GOLDEN_APPLE));
    }

    @Test
    void bossDeathRewardsCompletesAndRanksTheRun() throws Exception {
        // The leaderboard reply is asynchronous, so it is waited for rather than checked at once.
        run("Alice /dungeon leaderboard NOVICE");
        waitUntilTold("Alice", "No leaderboard entries yet.");

        // "wait 2" lets the instance open and the boss spawn; the huge hit kills the boss in one
        // blow.
        run("Alice /dungeon create NOVICE", "wait 2", "Alice hit boss 1000000");
        assertTrue(told("Alice", "Boss reward: Epic loot + 25 tokens."));
        assertTrue(player("Alice").getInventory().getContents().stream().anyMatch(item -> item != null
                && item.getItemMeta().getLore().stream().anyMatch(line -> line.endsWith("Rarity: EPIC"))));
        String earned = messages("Alice").stream().filter(m -> m.startsWith("You earned ")).findFirst().orElseThrow();
        // The clear reward is read from "You earned N ..." at word index 2; for example N = 40
        // expects 65 with the 25 boss tokens.
        assertEquals(25 + Integer.parseInt(earned.split(" ")[2]), tokens("Alice"));
        // A solo first clear without deaths unlocks all four titles.
        for (String title : new String[]{"First Clear", "Speed Runner", "Solo Champion", "Deathless Run"}) {
            assertTrue(told("Alice", "Achievement unlocked: " + title), title);
        }
        assertTrue(told("Alice", "Run Summary [NOVICE]"));

        // The instance still exists 159 ticks after the kill; one tick later, 160 in all, Alice is
        // back in the main world.
        run("wait 159");
        assertNotNull(plugin.getInstanceManager().getInstanceByPlayer(player("Alice").getUniqueId()));
        run("wait 1");
        assertEquals("world", player("Alice").getWorld().getName());
        run("Alice /dungeon leaderboard NOVICE");
        waitUntilTold("Alice", "#1 Party ");
        assertEquals(List.of("COMPLETED"), query("SELECT status FROM dungeons"));
    }

    @Test
    void lootPicksWithinARarityByDropChance() throws Exception {
        // Two RARE items with drop chances 0.9 and 0.02, plus one EPIC item, replace the loot
        // table before reload.
        Files.writeString(new File(plugin.getDataFolder(), "loot.yml").toPath(), String.join("\n",
                "items:",
                "  heavy: {rarity: RARE, material: IRON_SWORD, displayName: Heavy, dropChance: 0.9, requiredTier: 1}",
                "  light: {rarity: RARE, material: BOW, displayName: Light, dropChance: 0.02, requiredTier: 1}",
                "  other: {rarity: EPIC, material: SHIELD, displayName: Other, dropChance: 0.9, requiredTier: 1}"));
        plugin.getLootManager().reload();
        int heavy = 0;
        int light = 0;
        for (int i = 0; i < 2000; i++) {
            ItemStack item = plugin.getLootManager().createLootItemForPlayer(UUID.randomUUID(), DungeonTier.NOVICE, null);
            heavy += item.getType() == Material.IRON_SWORD ? 1 : 0;
            light += item.getType() == Material.BOW ? 1 : 0;
        }
        // The weights differ 45 to 1, so heavy must exceed ten times light; max(1, light) keeps
        // the bound meaningful when light is 0.
        assertTrue(heavy > 10 * Math.max(1, light), heavy + " heavy, " + light + " light");
        // 2000 × 0.25 = 500 RARE rolls are expected, and anything between 300 and 700 is accepted.
        assertTrue(heavy + light > 300 && heavy + light < 700, "RARE rolls 25% of the time: " + (heavy + light));
    }

    @Test
    void weeklyCompetitionPaysTheMembersOfTheThreeFastestLegendaryParties() throws Exception {
        // Ann and Ben share one party, while Cid, Dee and Eve each lead their own.
        run("Ann /party create", "Ann /party invite Ben", "Ben /party accept Ann",
                "Cid /party create", "Dee /party create", "Eve /party create");
        settle();
        try (Connection connection = database();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO leaderboards(tier, partyID, completionTime, recordedAt) VALUES(?,?,?,?)")) {
            // Eve's MASTER run of 50 does not count. The LEGENDARY times rank Ann 100, Cid 200 and
            // Dee 300, paying 500, 300 and 150 to each member, and Eve, fourth at 400, gets
            // nothing.
            String[][] runs = {{"Dee", "300", "LEGENDARY"}, {"Ann", "100", "LEGENDARY"}, {"Eve", "400", "LEGENDARY"},
                    {"Cid", "200", "LEGENDARY"}, {"Eve", "50", "MASTER"}};
            for (String[] row : runs) {
                insert.setString(1, row[2]);
                insert.setString(2, plugin.getPartySystem().getParty(player(row[0]).getUniqueId()).getPartyId().toString());
                insert.setLong(3, Long.parseLong(row[1]));
                insert.setLong(4, System.currentTimeMillis());
                insert.executeUpdate();
            }
        }

        // One week at 20 ticks a second is 7 × 24 × 60 × 60 × 20 = 12,096,000 ticks.
        server.tick(7 * 24 * 60 * 60 * 20);
        settle();
        assertEquals(500, tokens("Ann"));
        assertEquals(500, tokens("Ben"));
        assertEquals(300, tokens("Cid"));
        assertEquals(150, tokens("Dee"));
        assertEquals(0, tokens("Eve"));

        // With the option off, a second week pays nothing, so Ann stays at 500.
        plugin.getConfig().set("weeklyCompetitions", false);
        server.tick(7 * 24 * 60 * 60 * 20);
        settle();
        assertEquals(500, tokens("Ann"));
    }
}
