/*
 * On each player disconnect, tells the instance manager and then the party system that the player
 * left.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private final PartySystem partySystem;
    private final InstanceManager instanceManager;

    public PlayerQuitListener(PartySystem partySystem, InstanceManager instanceManager) {
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Instance cleanup runs first, so the instance manager handles the quit before the party
        // system has processed it.
        instanceManager.handlePlayerQuit(event.getPlayer());
        partySystem.handlePlayerQuit(event.getPlayer());
    }
}
