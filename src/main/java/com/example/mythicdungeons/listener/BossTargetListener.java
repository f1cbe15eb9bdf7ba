/*
 * Cancels targeting by entities tagged as bosses or boss minions unless the target is a player in
 * a dungeon instance, standing in the same world as the entity, with that world being the
 * instance's world. The player's party must also be the party that owns the instance. The instance
 * comes from the instance manager and the party from the party system, both looked up by the
 * player's UUID.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetEvent;

public class BossTargetListener implements Listener {

    private final InstanceManager instanceManager;
    private final PartySystem partySystem;

    public BossTargetListener(InstanceManager instanceManager, PartySystem partySystem) {
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onTarget(EntityTargetEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity)) {
            return;
        }
        if (!(event.getTarget() instanceof Player player)) {
            return;
        }

        // Only entities carrying one of these two metadata tags are restricted; every other mob
        // targets freely.
        if (!entity.hasMetadata("md_boss") && !entity.hasMetadata("md_boss_minion")) {
            return;
        }

        // Bosses and minions may only target players of the party that owns the instance
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // Cancel when the player has no instance, stands in another world than the boss, or the
        // boss is not in the player's instance world.
        if (instance == null || !player.getWorld().equals(entity.getWorld()) || !instance.getWorld().equals(entity.getWorld())) {
            event.setCancelled(true);
            return;
        }

        Party targetParty = partySystem.getParty(player.getUniqueId());
        // A player with no party, or with a party id other than the instance's, is never a valid
        // target.
        if (targetParty == null || !targetParty.getPartyId().equals(instance.getPartyId())) {
            event.setCancelled(true);
        }
    }
}
