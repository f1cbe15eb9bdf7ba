/*
 * Turns right-clicks on chests inside a dungeon instance into one-time loot claims. A chest opens
 * only when no living monster is within 10 blocks horizontally and 6 vertically. The player then
 * gets room loot for the instance tier, the block becomes a barrel, and its world-and-coordinates
 * key goes into the looted set so later clicks are refused. Once a player is known to be in an
 * instance, every path cancels the event, so the vanilla chest inventory never opens.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class DungeonChestListener implements Listener {

    private final InstanceManager instanceManager;
    private final LootManager lootManager;
    /**
     * Keys of claimed chests in the form world:x:y:z, held in memory for this listener's lifetime
     * and shared by all instances and players; nothing here removes a key.
     */
    private final Set<String> looted;

    public DungeonChestListener(InstanceManager instanceManager, LootManager lootManager) {
        this.instanceManager = instanceManager;
        this.lootManager = lootManager;
        this.looted = new HashSet<>();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        // A looted chest has become a barrel, so it is known by its key
        String key = block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
        // Non-chest blocks are ignored unless their key is in the looted set, so the leftover
        // barrel still reaches the already-looted message; e.g. a chest at 10, 64, -3 in world
        // dungeon_1 has key dungeon_1:10:64:-3.
        if (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST && !looted.contains(key)) {
            return;
        }

        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // Clicks by players outside any instance keep their normal behaviour and are not
        // cancelled.
        if (instance == null) {
            return;
        }

        if (looted.contains(key)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.GRAY + "This chest was already looted.");
            return;
        }

        // The chest stays locked while any living monster is near it
        boolean hasMonsters = false;
        // The numbers are half-sizes, so the search box spans 20 by 12 by 20 blocks centred on the
        // block's corner location.
        for (Entity nearby : block.getWorld().getNearbyEntities(block.getLocation(), 10, 6, 10)) {
            if (nearby instanceof Monster && !nearby.isDead()) {
                hasMonsters = true;
                break;
            }
        }
        if (hasMonsters) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Clear all enemies in this room before opening the chest.");
            return;
        }

        // Cancelled so the chest's own inventory does not open; the loot is handed out directly
        // instead.
        event.setCancelled(true);
        lootManager.distributeRoomChestLoot(player, instance.getTier());
        looted.add(key);
        // The key was stored first, so clicks on this barrel are caught by the looted check; false
        // skips physics updates on the swap.
        block.setType(Material.BARREL, false);
        player.sendMessage(ChatColor.GREEN + "Treasure claimed.");
    }
}
