/*
 * Lists the five custom boss kinds; fromString trims and upper-cases its input, matches it against
 * them, and falls back to INFERNAL_TITAN for null, blank or unknown text.
 */
package com.example.mythicdungeons.boss;

import java.util.Locale;

public enum BossType {
    INFERNAL_TITAN,
    FROST_QUEEN,
    SHADOW_REAPER,
    STORM_HERALD,
    NATURE_GUARDIAN;

    public static BossType fromString(String input) {
        if (input == null || input.isBlank()) {
            return INFERNAL_TITAN;
        }
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        for (BossType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        return INFERNAL_TITAN;
    }
}
