/*
 * Passes each entity death event, unchanged, to the boss manager at monitor priority.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.boss.BossManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class BossEntityDeathListener implements Listener {

    private final BossManager bossManager;

    public BossEntityDeathListener(BossManager bossManager) {
        this.bossManager = bossManager;
    }

    /**
     * MONITOR runs after every other priority, so the manager sees the event's final state; by
     * Bukkit convention monitor handlers only observe and do not change the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        bossManager.handleEntityDeath(event);
    }
}
