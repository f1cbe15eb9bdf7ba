/*
 * Greets each joining player with their dungeon token count, read from data storage by the
 * player's UUID.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.data.DataStorage;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final DataStorage dataStorage;

    public PlayerJoinListener(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The message is sent on every join, whatever count storage returns, zero included.
        int tokens = dataStorage.getTokens(player.getUniqueId());
        player.sendMessage(ChatColor.AQUA + "Dungeon Tokens: " + tokens);
    }
}
