/*
 * Computes the token reward for a dungeon clear from tier, party size, hard mode, deaths and time
 * left, credits it to each party member through DataStorage, and grants any first-time
 * achievements. A separate weekly pass, enabled by config, fetches up to three top LEGENDARY
 * parties asynchronously and credits each ranked party a configured token amount. Chat messages
 * reach only members who are online at the time.
 */
package com.example.mythicdungeons.reward;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RewardCalculator {
    private final JavaPlugin plugin;
    private final DataStorage dataStorage;

    public RewardCalculator(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
    }

    /**
     * Example: tier 3, party of 4, hard mode, 2 deaths, a 600-second limit with 300 elapsed gives
     * 300 + 80 + 240 + 30 - 30 = 620, and the result is never below 50.
     */
    public int calculateTokenReward(DungeonInstance instance, int partySize) {
        int tier = instance.getTier().getLevel();
        int base = 100 * tier;
        int party = Math.max(1, partySize) * 20;
        int difficulty = instance.isHardMode() ? 80 * tier : 0;
        int deaths = instance.getDeathCount() * 15;
        // The cast binds before the division, so each full 10 seconds left is worth one token, and
        // going over the limit gives a negative value that Math.max turns into zero.
        int timeBonus = Math.max(0, (int) (instance.getTimeLimitSeconds() - instance.getElapsedSeconds()) / 10);
        return Math.max(50, base + party + difficulty + timeBonus - deaths);
    }

    public void applyCompletionRewards(DungeonInstance instance, Party party) {
        // The reward is computed once for the whole party, so every member gets the same amount.
        int reward = calculateTokenReward(instance, party.getMembers().size());
        for (UUID member : party.getMembers()) {
            dataStorage.addTokens(member, reward);
            Player online = Bukkit.getPlayer(member);
            if (online != null && online.isOnline()) {
                online.sendMessage("You earned " + reward + " Dungeon Tokens.");
            }
            // Achievements are checked for each member on their own, after that member's tokens
            // are added.
            processAchievements(instance, member, party);
        }
    }

    /**
     * Each achievement is granted only if the player lacks it, so repeat clears neither grant nor
     * announce it again. For example, 300 elapsed seconds on a 600-second limit meets the Speed
     * Runner check.
     */
    private void processAchievements(DungeonInstance instance, UUID playerId, Party party) {
        if (!dataStorage.hasAchievement(playerId, "FIRST_CLEAR")) {
            dataStorage.grantAchievement(playerId, "FIRST_CLEAR");
            notifyAchievement(playerId, "First Clear");
        }

        if (instance.getElapsedSeconds() <= instance.getTimeLimitSeconds() / 2L
                && !dataStorage.hasAchievement(playerId, "SPEED_RUNNER")) {
            dataStorage.grantAchievement(playerId, "SPEED_RUNNER");
            notifyAchievement(playerId, "Speed Runner");
        }

        if (party.getMembers().size() == 1 && !dataStorage.hasAchievement(playerId, "SOLO_CHAMPION")) {
            dataStorage.grantAchievement(playerId, "SOLO_CHAMPION");
            notifyAchievement(playerId, "Solo Champion");
        }

        if (instance.getDeathCount() == 0 && !dataStorage.hasAchievement(playerId, "DEATHLESS_RUN")) {
            dataStorage.grantAchievement(playerId, "DEATHLESS_RUN");
            notifyAchievement(playerId, "Deathless Run");
        }
    }

    private void notifyAchievement(UUID playerId, String title) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            player.sendMessage("Achievement unlocked: " + title);
        }
    }

    public void applyWeeklyRewards() {
        // Weekly rewards stay enabled when the key is missing from the config.
        if (!plugin.getConfig().getBoolean("weeklyCompetitions", true)) {
            return;
        }

        int first = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.first", 500);
        int second = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.second", 300);
        int third = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.third", 150);

        // The list is taken as ranked, so index 0 gets the first-place amount, and a list shorter
        // than three rewards only the ranks it has.
        dataStorage.getTopPartiesThisWeekAsync(DungeonTier.LEGENDARY, 3).thenAccept(topParties -> {
            if (topParties.size() > 0) {
                rewardPartyById(topParties.get(0), first);
            }
            if (topParties.size() > 1) {
                rewardPartyById(topParties.get(1), second);
            }
            if (topParties.size() > 2) {
                rewardPartyById(topParties.get(2), third);
            }
        }).exceptionally(ex -> {
            // This is attached after thenAccept, so errors from the fetch or from the reward
            // callback are both logged here and then swallowed.
            plugin.getLogger().log(Level.WARNING, "Failed to apply weekly rewards.", ex);
            return null;
        });
    }

    private void rewardPartyById(String partyId, int amount) {
        // Null or blank party ids are skipped without any lookup.
        if (partyId == null || partyId.isBlank()) {
            return;
        }
        // The member lookup and token credits run on a Bukkit async task, and winners receive no
        // chat message.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (UUID member : dataStorage.getPartyMembers(partyId)) {
                dataStorage.addTokens(member, amount);
            }
        });
    }
}
