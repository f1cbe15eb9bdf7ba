/*
 * Passes each uncancelled player death to the combat mechanics at monitor priority, so it sees the
 * death after all other handlers.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathDungeonListener implements Listener {

    private final CombatMechanics combatMechanics;

    public PlayerDeathDungeonListener(CombatMechanics combatMechanics) {
        this.combatMechanics = combatMechanics;
    }

    /**
     * Deaths cancelled by an earlier handler are skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        combatMechanics.handleDeath(event);
    }
}
