// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.NamespacedKey;

/** The enchantments loot.yml names, by their legacy name and their key. */
public class Enchantment {
    private static final List<Enchantment> KNOWN = List.of(
            new Enchantment("DAMAGE_ALL", "sharpness"), new Enchantment("DAMAGE_UNDEAD", "smite"),
            new Enchantment("FIRE_ASPECT", "fire_aspect"), new Enchantment("PROTECTION_ENVIRONMENTAL", "protection"),
            new Enchantment("DURABILITY", "unbreaking"), new Enchantment("ARROW_DAMAGE", "power"),
            new Enchantment("LOOT_BONUS_MOBS", "looting"), new Enchantment("MENDING", "mending"));

    private final String name;
    private final NamespacedKey key;

    private Enchantment(String name, String key) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
    }

    public static Enchantment getByName(String name) {
        return KNOWN.stream().filter(e -> e.name.equals(name)).findFirst().orElse(null);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return KNOWN.stream().filter(e -> e.key.equals(key)).findFirst().orElse(null);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
