/*
 * Stores dungeon runs, parties, completion times, leaderboard rows, per-player token balances and
 * achievements in one SQLite file in the plugin's data folder. initialize must run first to open
 * the shared connection and create the tables, and getConnection reopens that connection if it has
 * been closed. Writes go through runAsync, which runs them as a Bukkit async task while the plugin
 * is enabled and inline otherwise. Reads run either on the caller's thread or through
 * CompletableFuture.supplyAsync. Every use of the single Connection holds this object's monitor,
 * and SQL failures are logged and swallowed, so callers get empty lists, zero or false instead of
 * exceptions.
 */
package com.example.mythicdungeons.data;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DataStorage {
    private final JavaPlugin plugin;
    private final File databaseFile;
    /**
     * The one connection shared by every query. It is null until initialize succeeds and is only
     * touched while holding this object's monitor.
     */
    private Connection connection;

    public DataStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "mythicdungeons.db");
    }

    /**
     * Any failure here is logged and not rethrown. If it happens before createTables, later calls
     * still open a connection lazily through getConnection, but no tables are created on that
     * path.
     */
    public synchronized void initialize() {
        try {
            // A failed mkdirs is only logged. The connection attempt below still runs, and its
            // failure is caught by the block further down.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder.");
            }
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            // With autocommit, each executeUpdate commits on its own, so multi-statement methods
            // such as recordCompletion have no transaction around them.
            connection.setAutoCommit(true);
            createTables();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQLite storage.", ex);
        }
    }

    /**
     * IF NOT EXISTS lets this run on every start without error. Tables that already exist keep
     * their old columns.
     */
    private void createTables() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS dungeons ("
                    + "id TEXT PRIMARY KEY,"
                    + "tier TEXT NOT NULL,"
                    + "createdTime INTEGER NOT NULL,"
                    + "status TEXT NOT NULL,"
                    + "partyID TEXT NOT NULL)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS parties ("
                    + "partyID TEXT PRIMARY KEY,"
                    + "leader TEXT NOT NULL,"
                    + "members TEXT NOT NULL)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS completions ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "partyID TEXT NOT NULL,"
                    + "dungeonID TEXT NOT NULL,"
                    + "tier TEXT NOT NULL,"
                    + "time INTEGER NOT NULL,"
                    + "deaths INTEGER NOT NULL,"
                    + "completedAt INTEGER NOT NULL)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS leaderboards ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "tier TEXT NOT NULL,"
                    + "partyID TEXT NOT NULL,"
                    + "completionTime INTEGER NOT NULL,"
                    + "recordedAt INTEGER NOT NULL)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS tokens ("
                    + "player TEXT PRIMARY KEY,"
                    + "amount INTEGER NOT NULL)");

            // The composite key allows one row per player and achievement, and grantAchievement's
            // INSERT OR IGNORE depends on it.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS achievements ("
                    + "player TEXT NOT NULL,"
                    + "achievement TEXT NOT NULL,"
                    + "unlockedAt INTEGER NOT NULL,"
                    + "PRIMARY KEY (player, achievement))");

            // These indexes cover the WHERE tier filter and the ordering by time used by the
            // leaderboard queries.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_leaderboards_tier_time "
                    + "ON leaderboards(tier, completionTime)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_completions_tier_time "
                    + "ON completions(tier, time)");
        }
    }

    /**
     * The field is not cleared here, so a task that runs after close makes getConnection see
     * isClosed and reopen the file.
     */
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed closing database connection.", ex);
            }
        }
    }

    /**
     * A reconnect here skips createTables and the explicit setAutoCommit call. Callers already
     * hold the monitor, and Java monitors are reentrant, so the nested lock does not block.
     */
    private synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        }
        return connection;
    }

    /**
     * The instance getters are called when the queued task runs, not when this method is called.
     * INSERT OR REPLACE keyed on id means saving the same instance id again overwrites the row and
     * resets its status to ACTIVE.
     */
    public void saveDungeonCreated(DungeonInstance instance) {
        runAsync(() -> {
            String sql = "INSERT OR REPLACE INTO dungeons(id, tier, createdTime, status, partyID) VALUES(?,?,?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, instance.getInstanceId());
                ps.setString(2, instance.getTier().name());
                ps.setLong(3, instance.getCreatedTime());
                ps.setString(4, "ACTIVE");
                ps.setString(5, instance.getPartyId().toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save dungeon creation.", ex);
            }
        });
    }

    /**
     * If no row has this id, the UPDATE affects zero rows and nothing is logged.
     */
    public void updateDungeonStatus(String instanceId, String status) {
        runAsync(() -> {
            String sql = "UPDATE dungeons SET status = ? WHERE id = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, status);
                ps.setString(2, instanceId);
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to update dungeon status.", ex);
            }
        });
    }

    /**
     * Members are stored as one comma-joined string, for example two members give "uuidA,uuidB".
     * getPartyMembers splits on the same comma to read them back.
     */
    public void saveParty(Party party) {
        runAsync(() -> {
            StringJoiner joiner = new StringJoiner(",");
            for (UUID member : party.getMembers()) {
                joiner.add(member.toString());
            }
            String sql = "INSERT OR REPLACE INTO parties(partyID, leader, members) VALUES(?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, party.getPartyId().toString());
                ps.setString(2, party.getLeader().toString());
                ps.setString(3, joiner.toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save party.", ex);
            }
        });
    }

    public void removeParty(UUID partyId) {
        runAsync(() -> {
            String sql = "DELETE FROM parties WHERE partyID = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, partyId.toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to remove party.", ex);
            }
        });
    }

    /**
     * Both rows share the same now and elapsed values. Separate try blocks mean the leaderboard
     * insert is still tried when the completion insert fails, so either row can exist without the
     * other.
     */
    public void recordCompletion(DungeonInstance instance) {
        runAsync(() -> {
            long now = System.currentTimeMillis();
            long elapsed = instance.getElapsedSeconds();
            try (PreparedStatement completion = getConnection().prepareStatement(
                    "INSERT INTO completions(partyID, dungeonID, tier, time, deaths, completedAt) VALUES(?,?,?,?,?,?)")) {
                completion.setString(1, instance.getPartyId().toString());
                completion.setString(2, instance.getInstanceId());
                completion.setString(3, instance.getTier().name());
                completion.setLong(4, elapsed);
                completion.setInt(5, instance.getDeathCount());
                completion.setLong(6, now);
                completion.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save completion.", ex);
            }

            try (PreparedStatement leaderboard = getConnection().prepareStatement(
                    "INSERT INTO leaderboards(tier, partyID, completionTime, recordedAt) VALUES(?,?,?,?)")) {
                leaderboard.setString(1, instance.getTier().name());
                leaderboard.setString(2, instance.getPartyId().toString());
                leaderboard.setLong(3, elapsed);
                leaderboard.setLong(4, now);
                leaderboard.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save leaderboard entry.", ex);
            }
        });
    }

    /**
     * The limit is clamped to at least 1, so 0 or -5 become 1. Each completion is its own row, so
     * one party can hold several ranks. Ranks are numbered 1..n in result order, and tied times
     * get consecutive ranks. On an SQL error the list holds whatever rows were read before it.
     */
    public CompletableFuture<List<LeaderboardEntry>> getLeaderboardAsync(DungeonTier tier, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                List<LeaderboardEntry> entries = new ArrayList<>();
                String sql = "SELECT partyID, completionTime FROM leaderboards WHERE tier = ? ORDER BY completionTime ASC LIMIT ?";
                try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                    ps.setString(1, tier.name());
                    ps.setInt(2, Math.max(1, limit));
                    try (ResultSet rs = ps.executeQuery()) {
                        int rank = 1;
                        while (rs.next()) {
                            entries.add(new LeaderboardEntry(rs.getString("partyID"), rs.getLong("completionTime"), rank++));
                        }
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to read leaderboard.", ex);
                }
                return entries;
            }
        });
    }

    /**
     * Runs on the caller's thread and waits for any queued write that holds the monitor. An
     * unknown party gives an empty list. partyId must match the UUID.toString form written by
     * saveParty. A stored entry that is not a valid UUID makes UUID.fromString throw
     * IllegalArgumentException, which this catch does not handle.
     */
    public synchronized List<UUID> getPartyMembers(String partyId) {
        List<UUID> members = new ArrayList<>();
        String sql = "SELECT members FROM parties WHERE partyID = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, partyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    for (String member : rs.getString("members").split(",")) {
                        members.add(UUID.fromString(member));
                    }
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to read party members.", ex);
        }
        return members;
    }

    /**
     * A missing row and a read failure both return 0, so the caller cannot tell them apart.
     */
    public synchronized int getTokens(UUID playerId) {
        String sql = "SELECT amount FROM tokens WHERE player = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("amount");
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to get player tokens.", ex);
        }
        return 0;
    }

    /**
     * Replaces the balance outright. Negative amounts are stored as 0, for example -5 gives 0.
     */
    public void setTokens(UUID playerId, int amount) {
        runAsync(() -> {
            String sql = "INSERT OR REPLACE INTO tokens(player, amount) VALUES(?, ?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setInt(2, Math.max(0, amount));
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to set tokens.", ex);
            }
        });
    }

    /**
     * A negative amount is clamped to a delta of 0. That leaves a balance unchanged but still
     * creates a 0 row for a new player.
     */
    public void addTokens(UUID playerId, int amount) {
        changeTokens(playerId, Math.max(0, amount));
    }

    /**
     * The amount is clamped and negated, for example 30 gives a delta of -30 and -4 gives 0.
     */
    public void removeTokens(UUID playerId, int amount) {
        changeTokens(playerId, -Math.max(0, amount));
    }

    // Applied to the stored amount in one statement, so changes queued close together all count
    private void changeTokens(UUID playerId, int delta) {
        runAsync(() -> {
            // This is an upsert. A new player with delta -30 starts at MAX(0,-30)=0. An existing
            // 20 with delta -30 becomes MAX(0,-10)=0, and an existing 20 with delta +15 becomes
            // 35.
            String sql = "INSERT INTO tokens(player, amount) VALUES(?, MAX(0, ?)) "
                    + "ON CONFLICT(player) DO UPDATE SET amount = MAX(0, amount + ?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setInt(2, delta);
                ps.setInt(3, delta);
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to change tokens.", ex);
            }
        });
    }

    /**
     * Only checks whether a row exists. A query failure also reports false.
     */
    public synchronized boolean hasAchievement(UUID playerId, String achievement) {
        String sql = "SELECT 1 FROM achievements WHERE player = ? AND achievement = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, achievement);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to check achievement.", ex);
            return false;
        }
    }

    public void grantAchievement(UUID playerId, String achievement) {
        runAsync(() -> {
            // Because of the (player, achievement) key, a repeat grant is ignored and the first
            // unlockedAt is kept.
            String sql = "INSERT OR IGNORE INTO achievements(player, achievement, unlockedAt) VALUES(?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setString(2, achievement);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to grant achievement.", ex);
            }
        });
    }

    /**
     * Returns only party ids, fastest first, using each party's best time in the window. Repeat
     * runs by the same party count once.
     */
    public CompletableFuture<List<String>> getTopPartiesThisWeekAsync(DungeonTier tier, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                List<String> parties = new ArrayList<>();
                // This is a rolling window of 604,800,000 ms before the call, not a calendar week.
                long weekAgo = System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L);
                String sql = "SELECT partyID, MIN(completionTime) AS best FROM leaderboards "
                        + "WHERE tier = ? AND recordedAt >= ? GROUP BY partyID ORDER BY best ASC LIMIT ?";
                try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                    ps.setString(1, tier.name());
                    ps.setLong(2, weekAgo);
                    ps.setInt(3, Math.max(1, limit));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            parties.add(rs.getString("partyID"));
                        }
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to load weekly top parties.", ex);
                }
                return parties;
            }
        });
    }

    /**
     * The monitor is taken inside the task, so writes queue without blocking the caller but still
     * exclude reads. The catch also covers runtime exceptions, such as those thrown by the getters
     * of the objects passed in.
     */
    private void runAsync(Runnable runnable) {
        Runnable locked = () -> {
            try {
                synchronized (this) {
                    runnable.run();
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Async database task failed.", ex);
            }
        };
        if (!plugin.isEnabled()) {
            // A disabled plugin may not schedule: write at once, before the database is closed
            locked.run();
            return;
        }
        // Returns at once and gives the caller no signal of when the write finishes or whether it
        // failed.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, locked);
    }
}
