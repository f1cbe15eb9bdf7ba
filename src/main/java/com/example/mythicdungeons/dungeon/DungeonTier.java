/*
 * Lists the five dungeon tiers, each paired with a numeric level from 1 to 5.
 */
package com.example.mythicdungeons.dungeon;

import java.util.Locale;

public enum DungeonTier {
    NOVICE(1),
    APPRENTICE(2),
    EXPERT(3),
    MASTER(4),
    LEGENDARY(5);

    private final int level;

    DungeonTier(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Trims and upper-cases the input before an exact name match, so " expert " gives EXPERT;
     * null, blank or unknown text gives NOVICE.
     */
    public static DungeonTier fromString(String input) {
        if (input == null || input.isBlank()) {
            return NOVICE;
        }
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        for (DungeonTier tier : values()) {
            if (tier.name().equals(normalized)) {
                return tier;
            }
        }
        return NOVICE;
    }
}
