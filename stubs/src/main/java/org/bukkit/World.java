// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Stray;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;

/** A world of blocks kept in a map (air where unset) and the entities spawned in it. */
public class World {
    private record Position(int x, int y, int z) {
    }

    private final String name;
    /**
     * Only blocks set through setType exist, and every other position reads as air, unlike
     * Bukkit's generated terrain.
     */
    private final Map<Position, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        // Always this fixed point, where Bukkit returns the world's own spawn, which can be
        // changed.
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(new Position(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(new Position(x, y, z));
        } else {
            blocks.put(new Position(x, y, z), type);
        }
    }

    /** The block of one of these types nearest to a location, or null. */
    public Block nearestBlock(Location from, Material... types) {
        Block nearest = null;
        for (Map.Entry<Position, Material> entry : blocks.entrySet()) {
            if (!List.of(types).contains(entry.getValue())) {
                continue;
            }
            Position p = entry.getKey();
            Block block = getBlockAt(p.x(), p.y(), p.z());
            if (nearest == null || block.getLocation().distanceSquared(from) < nearest.getLocation().distanceSquared(from)) {
                nearest = block;
            }
        }
        return nearest;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Location at = location.clone();
        Entity entity = switch (type) {
            case ZOMBIE -> new Zombie(type, at);
            case STRAY -> new Stray(type, at);
            case BLAZE -> new Blaze(type, at);
            case WITHER_SKELETON, EVOKER -> new Monster(type, at);
            case MAGMA_CUBE -> new MagmaCube(type, at);
            case ARMOR_STAND -> new ArmorStand(type, at);
            case FIREBALL -> new Fireball(type, at);
            default -> new LivingEntity(type, at);
        };
        entities.add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item dropped = new Item(location.clone(), item);
        entities.add(dropped);
        return dropped;
    }

    /** Entities spawned or dropped here and the online players standing here. */
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isValid()) {
                result.add(entity);
            }
        }
        for (Entity player : Bukkit.getOnlinePlayers()) {
            if (equals(player.getWorld())) {
                result.add(player);
            }
        }
        return result;
    }

    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            // Tests only each entity's location, where Bukkit tests whether its bounding box meets
            // the box.
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Particles, sounds, lightning, time and storm do nothing here, while Bukkit shows or applies
     * them.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void strikeLightningEffect(Location location) {
    }

    /**
     * Ignores the rule and value and reports success, where Bukkit stores the rule.
     */
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        return true;
    }

    public void setTime(long time) {
    }

    public void setStorm(boolean storm) {
    }
}
