// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import org.bukkit.Material;

public class Operations {
    public static void complete(Operation op) {
        Clipboard c = op.clipboard;
        for (int y = 0; y < c.getHeight(); y++) {
            for (int z = 0; z < c.getLength(); z++) {
                for (int x = 0; x < c.getWidth(); x++) {
                    String name = c.getBlock(x, y, z);
                    // Block states and unknown block names are dropped in this stub, where
                    // WorldEdit pastes each full block state.
                    int bracket = name.indexOf('[');
                    if (bracket >= 0) {
                        name = name.substring(0, bracket);
                    }
                    name = name.substring(name.indexOf(':') + 1);
                    if (op.ignoreAirBlocks && (name.equals("air") || name.equals("cave_air") || name.equals("void_air"))) {
                        continue;
                    }
                    Material material = Material.matchMaterial(name);
                    if (material != null) {
                        op.world.getBlockAt(op.to.getX() + x, op.to.getY() + y, op.to.getZ() + z).setType(material, false);
                    }
                }
            }
        }
    }
}
