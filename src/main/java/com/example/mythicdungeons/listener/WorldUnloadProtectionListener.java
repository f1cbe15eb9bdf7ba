/*
 * Refuses to unload any world that the instance manager reports as an instance world, which keeps
 * dungeon worlds loaded.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.InstanceManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;

public class WorldUnloadProtectionListener implements Listener {

    private final InstanceManager instanceManager;

    public WorldUnloadProtectionListener(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        // Worlds are matched only by name, through the instance manager.
        if (instanceManager.isInstanceWorld(event.getWorld().getName())) {
            event.setCancelled(true);
        }
    }
}
