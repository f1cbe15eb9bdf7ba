// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Only these constants exist in this stub, so matchMaterial returns null for other names, such as
 * oak_planks, that Bukkit matches.
 */
public enum Material {
    AIR, BARREL, CHEST, COBBLESTONE, CRYING_OBSIDIAN, DEEPSLATE, DEEPSLATE_BRICKS, DEEPSLATE_TILES, DIRT, EMERALD_BLOCK,
    ENDER_PEARL, GILDED_BLACKSTONE, GOLDEN_APPLE, GOLD_NUGGET, ICE, LODESTONE, MAGMA_BLOCK, MOSSY_COBBLESTONE,
    MOSSY_STONE_BRICKS, NETHERITE_SCRAP, POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, SMOOTH_STONE, STONE, STONE_BRICKS,
    TOTEM_OF_UNDYING, TRAPPED_CHEST,
    IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, GOLDEN_SWORD, IRON_AXE, NETHERITE_AXE, BOW, TRIDENT, BLAZE_ROD,
    IRON_CHESTPLATE, DIAMOND_CHESTPLATE, NETHERITE_CHESTPLATE, SHIELD;

    public static Material matchMaterial(String name) {
        String normalized = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(normalized)) {
                return material;
            }
        }
        return null;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
