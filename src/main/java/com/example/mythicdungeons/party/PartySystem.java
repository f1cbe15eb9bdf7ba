/*
 * Runs party membership, invitations and the downed-and-revive mechanic, keeping all state in
 * concurrent maps keyed by player or party UUID. createParty, acceptInvite, kick, leave, disband
 * and handlePlayerQuit keep playerToParty and each Party's member set in step, and persist the
 * party through DataStorage. A repeating one-second task started by start() rebuilds each party's
 * health boss bar and enforces downed deadlines. markDowned records a DownedState and applies
 * debuffs, which end through revive, clearDowned or expiry. The constructor runs reloadConfig, so
 * sizes and revive times are set before any other method is called.
 */
package com.example.mythicdungeons.party;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.InstanceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PartySystem {
    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    /**
     * Party ID to party; getParty resolves every player lookup through this registry.
     */
    private final Map<UUID, Party> partiesById;
    /**
     * Player UUID to party ID. getParty treats a player as having no party when either this lookup
     * or the registry lookup misses.
     */
    private final Map<UUID, UUID> playerToParty;
    /**
     * Invited player UUID to the set of leader UUIDs who invited them; because it is a set, repeat
     * invites from the same leader collapse into one.
     */
    private final Map<UUID, Set<UUID>> invitations;
    private final Map<UUID, DownedState> downedPlayers;
    private InstanceManager instanceManager;

    private int maxPartySize;
    private int reviveTimeSeconds;
    /**
     * A value of -1 means no task is scheduled.
     */
    private int tickTaskId = -1;

    public PartySystem(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.partiesById = new ConcurrentHashMap<>();
        this.playerToParty = new ConcurrentHashMap<>();
        this.invitations = new ConcurrentHashMap<>();
        this.downedPlayers = new ConcurrentHashMap<>();
        reloadConfig();
    }

    public void setInstanceManager(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    public void reloadConfig() {
        // Both values are clamped: party size to at least 1 (default 5) and revive time to at
        // least 5 seconds (default 30), so a configured 0 becomes 1 and 5 respectively.
        this.maxPartySize = Math.max(1, plugin.getConfig().getInt("maxPartySize", 5));
        this.reviveTimeSeconds = Math.max(5, plugin.getConfig().getInt("reviveTimeSeconds", 30));
    }

    public synchronized void start() {
        // Cancelling any previous task first stops repeated start calls from running two ticks per
        // second. The task runs on the main thread every 20 ticks, after a 20-tick delay.
        stop();
        tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    public synchronized void stop() {
        if (tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(tickTaskId);
            tickTaskId = -1;
        }
    }

    private void tick() {
        updatePartyBossBars();
        handleDownedExpirations();
    }

    private void updatePartyBossBars() {
        for (Party party : partiesById.values()) {
            // The label lists each online member as name:HP with HP rounded up, so 13.2 health
            // shows as 14.
            StringBuilder line = new StringBuilder(ChatColor.GOLD + "Party HP " + ChatColor.GRAY + "|");
            double totalHealth = 0;
            double totalMax = 0;
            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player == null || !player.isOnline()) {
                    continue;
                }
                totalHealth += Math.max(0, player.getHealth());
                // Offline members add nothing to either total, and each counted player's max
                // health is floored at 1.
                totalMax += Math.max(1, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
                line.append(" ").append(ChatColor.YELLOW).append(player.getName()).append(":")
                        .append(ChatColor.WHITE).append((int) Math.ceil(player.getHealth()));
            }
            // The party fraction is summed health over summed max, capped at 1: members at 10/20
            // and 20/20 give 30/40 = 0.75. With no one online both totals stay 0 and the bar reads
            // 0.
            float progress = totalMax <= 0 ? 0.0f : (float) Math.min(1.0, totalHealth / totalMax);
            BossBar bar = party.getHealthBossBar();
            // The bar is created on the first tick that sees the party and reused afterwards, so
            // later ticks only update its name and progress.
            if (bar == null) {
                bar = BossBar.bossBar(Component.text(line.toString()), progress,
                        BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
                party.setHealthBossBar(bar);
            } else {
                bar.name(Component.text(line.toString()));
                bar.progress(progress);
            }

            // The bar is shown to online members every tick, so members who join or reconnect get
            // it on the next tick.
            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player == null || !player.isOnline()) {
                    continue;
                }
                player.showBossBar(bar);
            }
        }
    }

    private void handleDownedExpirations() {
        long now = System.currentTimeMillis();
        // Iterates a copy so entries can be removed here and inside clearDowned without disturbing
        // the loop.
        for (Map.Entry<UUID, DownedState> entry : new HashMap<>(downedPlayers).entrySet()) {
            UUID playerId = entry.getKey();
            DownedState state = entry.getValue();
            Player player = Bukkit.getPlayer(playerId);
            // Offline downed players are dropped from the map without being killed.
            if (player == null || !player.isOnline()) {
                downedPlayers.remove(playerId);
                continue;
            }
            if (state.isRevived()) {
                clearDowned(player);
                continue;
            }
            long remaining = state.getExpiresAt() - now;
            // The entry is removed before health is set to 0, so the player is no longer reported
            // as downed when the kill happens.
            if (remaining <= 0) {
                downedPlayers.remove(playerId);
                player.setHealth(0.0);
                continue;
            }
            // Warns on whole seconds divisible by 5: 25400 ms left gives 25, which warns, while
            // 23900 gives 23, which does not. Under one second left gives 0, which also warns.
            if ((remaining / 1000L) % 5L == 0L) {
                player.sendMessage(ChatColor.RED + "You are downed. Time remaining: " + remaining / 1000L + "s");
            }
        }
    }

    public Party createParty(Player leader) {
        if (leader == null) {
            return null;
        }
        // A player already in any party gets that party back, whether or not they lead it.
        Party existing = getParty(leader.getUniqueId());
        if (existing != null) {
            return existing;
        }
        Party party = new Party(UUID.randomUUID(), leader.getUniqueId(), plugin.getConfig().getBoolean("sharedLoot", false));
        partiesById.put(party.getPartyId(), party);
        playerToParty.put(leader.getUniqueId(), party.getPartyId());
        dataStorage.saveParty(party);
        return party;
    }

    public boolean invite(Player leader, Player target) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }
        // Only current members count toward the cap; outstanding invitations do not, so more
        // players can be invited than there are free slots.
        if (party.getMembers().size() >= maxPartySize) {
            return false;
        }
        if (getParty(target.getUniqueId()) != null) {
            return false;
        }
        invitations.computeIfAbsent(target.getUniqueId(), k -> new HashSet<>()).add(leader.getUniqueId());
        target.sendMessage(ChatColor.AQUA + leader.getName() + " invited you to a party. Use /party accept " + leader.getName());
        return true;
    }

    public boolean acceptInvite(Player target, String leaderName) {
        // The leader must be online and named exactly, since the lookup uses getPlayerExact.
        Player leader = Bukkit.getPlayerExact(leaderName);
        if (leader == null) {
            return false;
        }
        Set<UUID> invites = invitations.getOrDefault(target.getUniqueId(), new HashSet<>());
        if (!invites.contains(leader.getUniqueId()) || getParty(target.getUniqueId()) != null) {
            return false;
        }
        Party party = getParty(leader.getUniqueId());
        // Size is checked again here because several invitations can be outstanding when the party
        // fills up.
        if (party == null || party.getMembers().size() >= maxPartySize) {
            return false;
        }
        party.getMembers().add(target.getUniqueId());
        playerToParty.put(target.getUniqueId(), party.getPartyId());
        // Only this leader's invitation is used up; invitations from other leaders stay in the
        // set.
        invites.remove(leader.getUniqueId());
        dataStorage.saveParty(party);
        return true;
    }

    public boolean kick(Player leader, Player target) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }
        if (!party.getMembers().contains(target.getUniqueId())) {
            return false;
        }
        // A leader cannot kick themselves; leaving as leader goes through disband instead.
        if (target.getUniqueId().equals(party.getLeader())) {
            return false;
        }
        party.getMembers().remove(target.getUniqueId());
        playerToParty.remove(target.getUniqueId());
        if (party.getHealthBossBar() != null) {
            // Hidden explicitly because the tick only shows the bar to members and never hides it,
            // so a removed player would otherwise keep seeing it.
            target.hideBossBar(party.getHealthBossBar());
        }
        dataStorage.saveParty(party);
        return true;
    }

    public boolean leave(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            return false;
        }
        if (party.getLeader().equals(player.getUniqueId())) {
            // A leader leaving ends the party for everyone; only handlePlayerQuit passes
            // leadership on.
            return disband(player);
        }
        party.getMembers().remove(player.getUniqueId());
        playerToParty.remove(player.getUniqueId());
        if (party.getHealthBossBar() != null) {
            player.hideBossBar(party.getHealthBossBar());
        }
        dataStorage.saveParty(party);
        return true;
    }

    public boolean disband(Player leader) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }
        if (party.getHealthBossBar() != null) {
            for (UUID member : party.getMembers()) {
                Player player = Bukkit.getPlayer(member);
                if (player != null) {
                    player.hideBossBar(party.getHealthBossBar());
                }
            }
        }
        // Every member, the leader included, loses their mapping before the party leaves the
        // registry.
        for (UUID member : party.getMembers()) {
            playerToParty.remove(member);
        }
        partiesById.remove(party.getPartyId());
        dataStorage.removeParty(party.getPartyId());
        return true;
    }

    public void handlePlayerQuit(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            return;
        }
        if (party.getLeader().equals(player.getUniqueId())) {
            // The successor is the remaining member whose UUID string sorts first: between IDs
            // starting 3f.. and a1.., the 3f.. member wins, whether or not that member is online.
            List<UUID> candidates = new ArrayList<>(party.getMembers());
            candidates.remove(player.getUniqueId());
            candidates.sort(Comparator.comparing(UUID::toString));
            if (candidates.isEmpty()) {
                // When the leader was the only member, the party is disbanded instead.
                disband(player);
                return;
            }
            UUID newLeader = candidates.get(0);
            party.setLeader(newLeader);
            party.getMembers().remove(player.getUniqueId());
            playerToParty.remove(player.getUniqueId());
            dataStorage.saveParty(party);
            Player onlineLeader = Bukkit.getPlayer(newLeader);
            if (onlineLeader != null) {
                onlineLeader.sendMessage(ChatColor.GOLD + "You are now the party leader.");
            }
        } else {
            leave(player);
        }
        // Runs on every path where the player had a party, clearing any downed state and its
        // effects for the quitting player.
        clearDowned(player);
    }

    public Party getParty(UUID playerId) {
        UUID partyId = playerToParty.get(playerId);
        if (partyId == null) {
            return null;
        }
        return partiesById.get(partyId);
    }

    public Party getPartyById(UUID partyId) {
        return partiesById.get(partyId);
    }

    public boolean isLeader(Player player) {
        Party party = getParty(player.getUniqueId());
        return party != null && party.getLeader().equals(player.getUniqueId());
    }

    public Map<UUID, Party> getPartiesSnapshot() {
        // Only the map is copied; the Party objects inside are shared with the live registry.
        return new HashMap<>(partiesById);
    }

    public boolean markDowned(Player player, String instanceId) {
        // A player who is already downed cannot be downed again, so the first deadline holds.
        if (player == null || downedPlayers.containsKey(player.getUniqueId())) {
            return false;
        }
        // Deadline in milliseconds: with 30 revive seconds this is now + 30000.
        long expires = System.currentTimeMillis() + reviveTimeSeconds * 1000L;
        // The location is cloned so the stored spot does not follow the player's later movement.
        DownedState state = new DownedState(player.getUniqueId(), instanceId, player.getLocation().clone(), expires);
        downedPlayers.put(player.getUniqueId(), state);
        // Health and food are raised to at least 1 so the player stays alive through the downed
        // window.
        player.setHealth(Math.max(1.0, player.getHealth()));
        player.setFoodLevel(Math.max(1, player.getFoodLevel()));
        // Durations are in ticks, revive seconds × 20, so 30 seconds gives 600 ticks. Amplifiers 9
        // and 4 mean Slowness X and Weakness V, and Blindness lasts a fixed 60 ticks, which is
        // three seconds.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, reviveTimeSeconds * 20, 9, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, reviveTimeSeconds * 20, 4, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false, true));
        player.sendMessage(ChatColor.RED + "You are downed. Wait for a party revive or you will die.");
        return true;
    }

    public boolean isDowned(UUID playerId) {
        return downedPlayers.containsKey(playerId);
    }

    public DownedState getDownedState(UUID playerId) {
        return downedPlayers.get(playerId);
    }

    public boolean revive(Player reviver, Player target) {
        if (reviver == null || target == null) {
            return false;
        }
        Party reviverParty = getParty(reviver.getUniqueId());
        Party targetParty = getParty(target.getUniqueId());
        if (reviverParty == null || targetParty == null || !reviverParty.getPartyId().equals(targetParty.getPartyId())) {
            return false;
        }
        DownedState state = downedPlayers.get(target.getUniqueId());
        if (state == null) {
            return false;
        }
        // The reviver must be in the same world and within 3 blocks, checked as squared distance
        // against 9.
        if (!target.getWorld().equals(reviver.getWorld()) || target.getLocation().distanceSquared(reviver.getLocation()) > 9.0) {
            return false;
        }
        state.setRevived(true);
        clearDowned(target);
        // Revived health is 40% of max, capped at 8: max 20 gives 8.0, and max 10 gives 4.0.
        target.setHealth(Math.min(target.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue() * 0.4, 8.0));
        target.sendMessage(ChatColor.GREEN + "You were revived by " + reviver.getName() + ".");
        reviver.sendMessage(ChatColor.GREEN + "You revived " + target.getName() + ".");
        return true;
    }

    /**
     * Removes the downed entry and the three effects that markDowned applies; those effects are
     * stripped even if they came from somewhere else.
     */
    public void clearDowned(Player player) {
        if (player == null) {
            return;
        }
        downedPlayers.remove(player.getUniqueId());
        player.removePotionEffect(PotionEffectType.SLOW);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
    }

    public boolean handleDownedMove(Player player, Location from, Location to) {
        if (player == null || from == null || to == null) {
            return false;
        }
        if (!isDowned(player.getUniqueId())) {
            return false;
        }
        // Only horizontal displacement counts, so a Y change alone, such as falling, returns
        // false. The method returns true when a downed player's X or Z moved more than 0.01.
        double dx = Math.abs(to.getX() - from.getX());
        double dz = Math.abs(to.getZ() - from.getZ());
        return dx > 0.01 || dz > 0.01;
    }

    public int getMaxPartySize() {
        return maxPartySize;
    }

    public int getReviveTimeSeconds() {
        return reviveTimeSeconds;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }
}
