/*
 * Stops block breaking and placing by any player the instance manager maps to a dungeon instance,
 * unless they hold the mythicdungeons.admin permission. Both handlers follow the same steps: look
 * up the player's instance, leave the event alone if there is none, otherwise cancel it and send a
 * message.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public class DungeonProtectionListener implements Listener {

    private final InstanceManager instanceManager;

    public DungeonProtectionListener(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    /**
     * Runs at HIGHEST so the cancellation comes after most other handlers, and skips breaks that
     * are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // The check is by player, not by world: a mapped player is restricted wherever they build,
        // and an unmapped player in an instance world is not.
        if (instance == null) {
            return;
        }
        if (!player.hasPermission("mythicdungeons.admin")) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Building is disabled inside dungeon instances.");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return;
        }
        // Same admin bypass as for breaking, so admins can place blocks freely inside instances.
        if (!player.hasPermission("mythicdungeons.admin")) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Building is disabled inside dungeon instances.");
        }
    }
}
