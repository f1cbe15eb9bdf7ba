// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>();
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>();

    private GameRule() {
    }
}
