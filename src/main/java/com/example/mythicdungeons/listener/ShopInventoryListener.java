/*
 * Makes shop inventories read-only and turns each click on an item in them into a purchase attempt
 * handled by the loot manager.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.loot.LootManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class ShopInventoryListener implements Listener {

    private final LootManager lootManager;

    public ShopInventoryListener(LootManager lootManager) {
        this.lootManager = lootManager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!lootManager.isShopInventory(event.getInventory())) {
            return;
        }
        // Cancelled before the item check, so even clicks on empty slots cannot move items into or
        // out of the shop.
        event.setCancelled(true);
        if (event.getCurrentItem() == null) {
            return;
        }
        lootManager.handleShopPurchase(player, event.getCurrentItem());
    }
}
