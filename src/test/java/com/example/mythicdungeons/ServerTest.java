package com.example.mythicdungeons;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.PluginLoader;
import standin.StandInServer;

/** Starts the stand-in server in a fresh folder and enables the plugin from target/classes, as the console host does. */
public abstract class ServerTest {
    /**
     * A fresh folder per test keeps the config and database from carrying over between tests.
     */
    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected MythicDungeons plugin;
    protected Console console;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder.toFile());
        // The plugin is loaded from target/classes, so the main code must be compiled first.
        plugin = (MythicDungeons) PluginLoader.load(server, new File("target/classes"));
        console = new Console(server, false);
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Runs console lines; the players they name join first, as in the console host. */
    protected void run(String... lines) throws InterruptedException {
        // Every named player joins before any line runs, so a target such as Bob is online when
        // invited.
        console.joinPlayers(List.of(lines));
        for (String line : lines) {
            console.execute(line);
        }
    }

    protected Player player(String name) {
        return server.join(name);
    }

    protected List<String> messages(String name) {
        return player(name).getMessages();
    }

    protected boolean told(String name, String text) {
        // Matches substrings, so callers may pass just part of a message.
        return messages(name).stream().anyMatch(m -> m.contains(text));
    }

    protected Connection database() throws Exception {
        // A separate SQLite connection to the plugin's file, which the caller must close.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "mythicdungeons.db"));
    }

    /** The first column of each row a query on the plugin's database gives, once the async writes are done. */
    protected List<String> query(String sql) throws Exception {
        server.getScheduler().awaitAsync();
        List<String> rows = new ArrayList<>();
        try (Connection connection = database(); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
