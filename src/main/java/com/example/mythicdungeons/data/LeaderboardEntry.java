/*
 * Immutable leaderboard row built by getLeaderboardAsync. It holds the party id string, the stored
 * completion time in elapsed seconds, and the row's 1-based rank in that query's result.
 */
package com.example.mythicdungeons.data;

public class LeaderboardEntry {
    private final String partyId;
    private final long completionTime;
    private final int rank;

    public LeaderboardEntry(String partyId, long completionTime, int rank) {
        this.partyId = partyId;
        this.completionTime = completionTime;
        this.rank = rank;
    }

    public String getPartyId() {
        return partyId;
    }

    public long getCompletionTime() {
        return completionTime;
    }

    public int getRank() {
        return rank;
    }
}
