// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit;

public enum Particle {
    BLOCK_CRACK, CLOUD, COMPOSTER, CRIT, CRIT_MAGIC, DRAGON_BREATH, ELECTRIC_SPARK, EXPLOSION_LARGE, FLAME, LAVA, PORTAL,
    SMOKE_LARGE, SMOKE_NORMAL, SNOWBALL, SNOWFLAKE, SNOW_SHOVEL, SPELL_WITCH, SQUID_INK, TOTEM, VILLAGER_HAPPY
}
