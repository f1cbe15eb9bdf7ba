// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit;

public class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public EditSession newEditSession(com.sk89q.worldedit.world.World world) {
        return new EditSession(world);
    }
}
