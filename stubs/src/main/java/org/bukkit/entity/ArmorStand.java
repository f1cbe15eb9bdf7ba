// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class ArmorStand extends LivingEntity {
    private final EntityEquipment equipment = new EntityEquipment();

    public ArmorStand(EntityType type, Location location) {
        super(type, location);
    }

    public void setVisible(boolean visible) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setSmall(boolean small) {
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }
}
