// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
