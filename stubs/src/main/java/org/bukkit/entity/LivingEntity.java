// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Health against the max-health attribute; health 0 kills and calls the death event. */
public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private double health = 20.0;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (isDead()) {
            return;
        }
        // Out-of-range values are clamped to 0..max in this stub, where Bukkit throws
        // IllegalArgumentException.
        this.health = Math.max(0.0, Math.min(health, getMaxHealth()));
        if (this.health <= 0.0) {
            setDead(true);
            Bukkit.getPluginManager().callEvent(this instanceof Player player ? new PlayerDeathEvent(player) : new EntityDeathEvent(this));
        }
    }

    public double getMaxHealth() {
        return maxHealth.getValue();
    }

    /**
     * A smaller maximum does not lower current health in this stub, as it does in Bukkit.
     */
    public void setMaxHealth(double value) {
        maxHealth.setBaseValue(value);
    }

    /**
     * Every attribute gives this one max-health instance in this stub.
     */
    public AttributeInstance getAttribute(Attribute attribute) {
        return maxHealth;
    }

    /** Calls EntityDamageByEntityEvent and, unless a listener cancels it, takes its final damage. */
    public void damage(double amount, Entity source) {
        if (isDead()) {
            return;
        }
        EntityDamageByEntityEvent event = Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(source, this, amount));
        if (!event.isCancelled()) {
            setHealth(health - event.getFinalDamage());
        }
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }
}
