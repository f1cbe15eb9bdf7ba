/*
 * Holds one room of a generated dungeon: its template name, its category and its fixed grid cell.
 * It also holds a world location, which stays null until DungeonGenerator places the room, and a
 * cleared flag that starts false and changes only through setCleared.
 */
package com.example.mythicdungeons.dungeon;

import org.bukkit.Location;

public class DungeonRoom {

    private final String templateId;
    private RoomCategory category;
    private final int gridX;
    private final int gridZ;
    private Location worldLocation;
    private boolean cleared;

    public DungeonRoom(String templateId, RoomCategory category, int gridX, int gridZ) {
        this.templateId = templateId;
        this.category = category;
        this.gridX = gridX;
        this.gridZ = gridZ;
        this.cleared = false;
    }

    public String getTemplateId() {
        return templateId;
    }

    public RoomCategory getCategory() {
        return category;
    }

    /**
     * Category stays mutable so DungeonGenerator can demote an extra boss room to NORMAL in place.
     */
    public void setCategory(RoomCategory category) {
        this.category = category;
    }

    public int getGridX() {
        return gridX;
    }

    public int getGridZ() {
        return gridZ;
    }

    public Location getWorldLocation() {
        return worldLocation;
    }

    public void setWorldLocation(Location worldLocation) {
        this.worldLocation = worldLocation;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }
}
