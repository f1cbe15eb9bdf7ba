// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, BLAZE, DROPPED_ITEM, EVOKER, FIREBALL, IRON_GOLEM, MAGMA_CUBE, PLAYER, STRAY, WITHER_SKELETON, ZOMBIE
}
