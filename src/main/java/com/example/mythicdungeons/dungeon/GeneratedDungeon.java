/*
 * Holds the result of one generation: the rooms, plus the start and boss locations.
 */
package com.example.mythicdungeons.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;

public class GeneratedDungeon {

    private final List<DungeonRoom> rooms;
    private final Location startLocation;
    private final Location bossLocation;

    public GeneratedDungeon(List<DungeonRoom> rooms, Location startLocation, Location bossLocation) {
        // Copies the list so later changes to the caller's list do not alter the dungeon; getRooms
        // hands out a read-only view of the copy.
        this.rooms = new ArrayList<>(rooms);
        this.startLocation = startLocation;
        this.bossLocation = bossLocation;
    }

    public List<DungeonRoom> getRooms() {
        return Collections.unmodifiableList(rooms);
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }
}
