/*
 * Holds one loot entry read from loot.yml: its name, lore, material, enchantment levels by name,
 * custom model data, pick weight, minimum dungeon tier and rarity. The getters return each value
 * as stored, except lore, which comes back as a read-only view of a private copy.
 */
package com.example.mythicdungeons.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public class LootItemDefinition {
    private final String id;
    private final String displayName;
    private final List<String> lore;
    private final Material material;
    private final Map<String, Integer> enchantments;
    private final int customModelData;
    /**
     * LootManager passes this to WeightedRandom.pick as the item's weight; when loaded it defaults
     * to 0.10.
     */
    private final double dropChance;
    /**
     * The item is left out of a roll whenever this is greater than the dungeon tier's level.
     */
    private final int requiredTier;
    private final LootRarity rarity;

    public LootItemDefinition(
            String id,
            String displayName,
            List<String> lore,
            Material material,
            Map<String, Integer> enchantments,
            int customModelData,
            double dropChance,
            int requiredTier,
            LootRarity rarity
    ) {
        this.id = id;
        this.displayName = displayName;
        // Copies the lore so later changes to the caller's list do not reach this definition;
        // getLore wraps this copy in an unmodifiable view.
        this.lore = new ArrayList<>(lore);
        this.material = material;
        // The enchantment map is kept as passed in, and getEnchantments returns that same map.
        this.enchantments = enchantments;
        this.customModelData = customModelData;
        this.dropChance = dropChance;
        this.requiredTier = requiredTier;
        this.rarity = rarity;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getLore() {
        return Collections.unmodifiableList(lore);
    }

    public Material getMaterial() {
        return material;
    }

    public Map<String, Integer> getEnchantments() {
        return enchantments;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public double getDropChance() {
        return dropChance;
    }

    public int getRequiredTier() {
        return requiredTier;
    }

    public LootRarity getRarity() {
        return rarity;
    }
}
