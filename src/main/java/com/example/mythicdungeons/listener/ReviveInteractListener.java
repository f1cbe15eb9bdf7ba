/*
 * Lets a player revive a downed player by right-clicking them; the party system decides whether
 * the revive succeeds.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class ReviveInteractListener implements Listener {

    private final PartySystem partySystem;

    public ReviveInteractListener(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Player target)) {
            return;
        }

        Player reviver = event.getPlayer();
        // Clicks on players who are not downed are left alone, with no message.
        if (!partySystem.isDowned(target.getUniqueId())) {
            return;
        }

        boolean revived = partySystem.revive(reviver, target);
        // On success the click is cancelled so its normal interaction does not also happen; on
        // failure the reviver is told and the event goes on.
        if (revived) {
            event.setCancelled(true);
        } else {
            reviver.sendMessage(ChatColor.RED + "Cannot revive this player.");
        }
    }
}
