/*
 * Tests plugin startup and shutdown. Enabling copies the default files, creates the SQLite tables
 * and registers the commands. Creating an instance opens a world, and shutdown closes instances,
 * removes bosses and closes the database without SEVERE logs. A handler on the MythicDungeons
 * logger, added once before all tests, collects every message in LOGGED and the SEVERE ones in
 * SEVERE. Both lists are static and shared across this class's tests.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.data.DataStorage;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {
    private static final List<String> LOGGED = new ArrayList<>();
    private static final List<String> SEVERE = new ArrayList<>();

    @BeforeAll
    static void recordPluginLog() {
        // Added once per class; it still catches the enable message each test's server start logs.
        Logger.getLogger("MythicDungeons").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOGGED.add(record.getMessage());
                if (record.getLevel() == Level.SEVERE) {
                    SEVERE.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Test
    void enableCopiesTheFilesCreatesTheTablesAndRegistersCommands() throws Exception {
        assertTrue(LOGGED.contains("MythicDungeons enabled."));
        for (String file : new String[]{"config.yml", "dungeons.yml", "bosses.yml", "loot.yml"}) {
            assertTrue(new File(plugin.getDataFolder(), file).isFile(), file);
        }
        // The query excludes SQLite's internal tables and sorts by name, so the six plugin tables
        // compare as a fixed list.
        assertEquals(List.of("achievements", "completions", "dungeons", "leaderboards", "parties", "tokens"),
                query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' ORDER BY name"));
        run("Alice /pinfo", "Alice /dlist", "Alice /dungeon");
        assertTrue(told("Alice", "You are not in a party."));
        assertTrue(told("Alice", "Active instances: 0/10"));
        assertTrue(told("Alice", "Dungeon commands:"));
        assertFalse(told("Alice", "Unknown command"));
    }

    @Test
    void partyCreateAndDungeonCreateOpenAnInstanceWorld() throws Exception {
        run("Alice /party create", "Alice /dungeon create NOVICE", "wait 2");

        assertTrue(told("Alice", "Party created"));
        String entering = messages("Alice").stream().filter(m -> m.startsWith("Entering dungeon instance ")).findFirst().orElseThrow();
        // "Entering dungeon instance <id>" puts the id at word index 3, and the world is named
        // md_instance_ plus that id.
        String id = entering.split(" ")[3];
        assertNotNull(Bukkit.getWorld("md_instance_" + id));
        assertEquals("md_instance_" + id, player("Alice").getWorld().getName());
    }

    @Test
    void disableClosesInstancesRemovesBossesAndClosesTheDatabase() throws Exception {
        // Two players each create an instance, so shutdown must close both.
        run("Alice /dungeon create NOVICE", "Bob /dungeon create NOVICE", "wait 2");
        LivingEntity boss = plugin.getBossManager().getActiveBosses().get(0).getEntity();
        Field connection = DataStorage.class.getDeclaredField("connection");
        connection.setAccessible(true);
        // Cleared here so only SEVERE messages from the shutdown count, not earlier ones from this
        // or other tests.
        SEVERE.clear();
        // Lets the instance rows be written before shutdown.
        server.getScheduler().awaitAsync();

        server.shutdown();
        assertFalse(plugin.isEnabled());
        assertTrue(boss.isDead());
        // Reads the private connection field to check that it was closed.
        assertTrue(((Connection) connection.get(plugin.getDataStorage())).isClosed());
        assertEquals(List.of("FORCED_CLOSED", "FORCED_CLOSED"), query("SELECT status FROM dungeons"));
        assertTrue(SEVERE.isEmpty(), SEVERE.toString());
        assertEquals("world", player("Alice").getWorld().getName());
    }
}
