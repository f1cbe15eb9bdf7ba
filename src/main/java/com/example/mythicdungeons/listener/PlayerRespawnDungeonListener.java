/*
 * Sends players who die inside a dungeon instance back to that instance's start location when they
 * respawn. It clears the player's downed state in the party system at once. Two ticks later it
 * applies the combat mechanics' respawn compensation and tells the player where they are.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerRespawnDungeonListener implements Listener {

    private final JavaPlugin plugin;
    private final InstanceManager instanceManager;
    private final CombatMechanics combatMechanics;
    private final PartySystem partySystem;

    public PlayerRespawnDungeonListener(
            JavaPlugin plugin,
            InstanceManager instanceManager,
            CombatMechanics combatMechanics,
            PartySystem partySystem
    ) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.combatMechanics = combatMechanics;
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        DungeonInstance instance = instanceManager.getInstanceByPlayer(event.getPlayer().getUniqueId());
        // Players outside an instance, or in one without a start location, keep their normal
        // respawn point.
        if (instance == null || instance.getStartLocation() == null) {
            return;
        }

        event.setRespawnLocation(instance.getStartLocation());
        // Respawning ends any downed state the party system holds for this player.
        partySystem.clearDowned(event.getPlayer());

        // Delayed by 2 ticks so the compensation lands after the respawn has completed; the task
        // reuses the event's player reference.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            combatMechanics.applyRespawnCompensation(event.getPlayer());
            event.getPlayer().sendMessage(ChatColor.YELLOW + "You respawned at the start room.");
        }, 2L);
    }
}
