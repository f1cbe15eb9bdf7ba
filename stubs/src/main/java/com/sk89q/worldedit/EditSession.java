// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

public class EditSession implements AutoCloseable {
    private final World world;

    public EditSession(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Does nothing here, while WorldEdit's close flushes queued changes.
     */
    @Override
    public void close() {
    }
}
