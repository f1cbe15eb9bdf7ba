// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    protected HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, EntityType.PLAYER, location);
    }
}
