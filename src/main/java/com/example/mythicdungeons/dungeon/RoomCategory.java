/*
 * The kinds of room a cell can hold; the kind decides the template and fallback build style.
 */
package com.example.mythicdungeons.dungeon;

public enum RoomCategory {
    START,
    CORRIDOR,
    TREASURE,
    TRAP,
    NORMAL,
    BOSS
}
