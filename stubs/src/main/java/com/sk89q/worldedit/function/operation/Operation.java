// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;

/**
 * Only stores its arguments; unlike WorldEdit's Operation, it cannot be run.
 */
public class Operation {
    final Clipboard clipboard;
    final org.bukkit.World world;
    final BlockVector3 to;
    final boolean ignoreAirBlocks;

    public Operation(Clipboard clipboard, org.bukkit.World world, BlockVector3 to, boolean ignoreAirBlocks) {
        this.clipboard = clipboard;
        this.world = world;
        this.to = to;
        this.ignoreAirBlocks = ignoreAirBlocks;
    }
}
