// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/** A player, known by name (offline-mode id); messages are printed and kept. */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private Inventory openInventory;
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private int fireTicks;
    private int foodLevel = 20;

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public synchronized void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The permission name is ignored and the op flag alone decides, whereas Bukkit checks the
     * named permission, where a permission whose default is false stays denied even to ops.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /**
     * Fixed at true in this stub, while Bukkit reports whether the player is actually standing on
     * a block.
     */
    public boolean isOnGround() {
        return true;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    /**
     * Gives the last Inventory passed to openInventory, or null before any, whereas Bukkit returns
     * an InventoryView, the player's own inventory view when nothing else is open.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    public Set<BossBar> activeBossBars() {
        return Set.copyOf(bossBars);
    }

    /** Back to life at a location with full health, as after the respawn screen. */
    public void respawn(Location location) {
        setDead(false);
        setHealth(getMaxHealth());
        teleport(location);
    }
}
