// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.inventory;

public class EntityEquipment {
    public void setHelmet(ItemStack helmet) {
    }
}
