/*
 * Lists loot rarities and turns config text into one, trimmed and ignoring case, with COMMON as
 * the result for null, blank or unknown input.
 */
package com.example.mythicdungeons.loot;

public enum LootRarity {
    COMMON,
    RARE,
    EPIC,
    LEGENDARY;

    public static LootRarity fromString(String input) {
        if (input == null || input.isBlank()) {
            return COMMON;
        }
        for (LootRarity rarity : values()) {
            if (rarity.name().equalsIgnoreCase(input.trim())) {
                return rarity;
            }
        }
        return COMMON;
    }
}
