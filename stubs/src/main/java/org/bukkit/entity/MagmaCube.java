// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class MagmaCube extends LivingEntity {
    public MagmaCube(EntityType type, Location location) {
        super(type, location);
    }

    public void setSize(int size) {
    }
}
