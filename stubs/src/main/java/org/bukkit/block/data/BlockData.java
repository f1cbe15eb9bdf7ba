// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    /**
     * The material is dropped here, while Bukkit block data keeps its material.
     */
    public BlockData(Material material) {
    }
}
