/*
 * Routes entity-on-entity damage first through the combat rules and then, only if those rules left
 * the event uncancelled, through the boss manager's damage reflection.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class CombatDamageListener implements Listener {

    private final CombatMechanics combatMechanics;
    private final BossManager bossManager;

    public CombatDamageListener(CombatMechanics combatMechanics, BossManager bossManager) {
        this.combatMechanics = combatMechanics;
        this.bossManager = bossManager;
    }

    /**
     * HIGHEST runs after most other handlers; ignoreCancelled skips damage that was already
     * cancelled before this point.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        combatMechanics.handleDamageByEntity(event);
        // The combat step may cancel the hit, so reflection is only applied to damage that still
        // lands.
        if (!event.isCancelled()) {
            bossManager.handleDamageReflection(event);
        }
    }
}
