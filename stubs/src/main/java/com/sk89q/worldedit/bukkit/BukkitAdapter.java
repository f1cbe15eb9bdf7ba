// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.bukkit;

public class BukkitAdapter {
    public static com.sk89q.worldedit.world.World adapt(org.bukkit.World world) {
        return new com.sk89q.worldedit.world.World(world);
    }
}
