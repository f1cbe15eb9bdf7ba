/*
 * Holds one downed player's record: who they are, which instance they are in, where they fell and
 * when the downed period ends, plus a changeable revived flag. Every other field is fixed at
 * construction.
 */
package com.example.mythicdungeons.party;

import java.util.UUID;

import org.bukkit.Location;

public class DownedState {
    private final UUID playerId;
    private final String instanceId;
    private final Location location;
    /**
     * Wall-clock deadline in epoch milliseconds, compared against System.currentTimeMillis by
     * PartySystem.
     */
    private final long expiresAt;
    private boolean revived;

    public DownedState(UUID playerId, String instanceId, Location location, long expiresAt) {
        this.playerId = playerId;
        this.instanceId = instanceId;
        this.location = location;
        this.expiresAt = expiresAt;
        this.revived = false;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Location getLocation() {
        return location;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isRevived() {
        return revived;
    }

    public void setRevived(boolean revived) {
        this.revived = revived;
    }
}
