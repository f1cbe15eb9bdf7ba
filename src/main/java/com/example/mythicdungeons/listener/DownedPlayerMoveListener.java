/*
 * Freezes downed players in place: each PlayerMoveEvent's from and to locations go to
 * PartySystem.handleDownedMove, and the move is cancelled when that returns true.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class DownedPlayerMoveListener implements Listener {

    private final PartySystem partySystem;

    public DownedPlayerMoveListener(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    /**
     * Moves already cancelled by another listener are skipped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // A downed player may look around but not walk away
        if (partySystem.handleDownedMove(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
        }
    }
}
