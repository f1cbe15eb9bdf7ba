// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.bukkit;

public class WorldEditPlugin extends org.bukkit.plugin.java.JavaPlugin {
}
