/*
 * Models one party with a fixed ID and creation time, a replaceable leader, insertion-ordered
 * member and invited sets, a shared-loot flag and a health boss bar attached later. Callers change
 * membership directly through the returned sets.
 */
package com.example.mythicdungeons.party;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

public class Party {
    private final UUID partyId;
    private UUID leader;
    /**
     * Insertion order is kept, so iteration lists the leader first and then members in the order
     * they joined.
     */
    private final LinkedHashSet<UUID> members;
    private final LinkedHashSet<UUID> invited;
    private final long createdAt;
    private boolean sharedLoot;
    private BossBar healthBossBar;

    public Party(UUID partyId, UUID leader, boolean sharedLoot) {
        this.partyId = partyId;
        this.leader = leader;
        this.members = new LinkedHashSet<>();
        this.invited = new LinkedHashSet<>();
        this.createdAt = System.currentTimeMillis();
        this.sharedLoot = sharedLoot;
        this.members.add(leader);
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
    }

    /**
     * Returns the live set, not a copy, so adding or removing here changes the party itself.
     */
    public Set<UUID> getMembers() {
        return members;
    }

    public Set<UUID> getInvited() {
        return invited;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isSharedLoot() {
        return sharedLoot;
    }

    public void setSharedLoot(boolean sharedLoot) {
        this.sharedLoot = sharedLoot;
    }

    public BossBar getHealthBossBar() {
        return healthBossBar;
    }

    public void setHealthBossBar(BossBar healthBossBar) {
        this.healthBossBar = healthBossBar;
    }
}
