/*
 * Exercises the admin commands on a test server. It covers refusal without permission, adding a
 * schematic file to a tier's room pool and checking that it is pasted, spawning a chosen boss,
 * rereading config and loot files, giving loot, and clearing instances together with their queue.
 * Tests write plugin files on disk before the command that reads them, so each write has to come
 * first.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.instance.DungeonInstance;

class AdminTest extends ServerTest {
    /**
     * The value is saved to config.yml as well as kept in memory, so a reload that rereads the
     * file keeps it.
     */
    private void setConfig(String path, Object value) throws Exception {
        plugin.getConfig().set(path, value);
        plugin.getConfig().save(new File(plugin.getDataFolder(), "config.yml"));
    }

    @Test
    void adminCommandsNeedThePermission() throws Exception {
        run("Alice /dungeon admin reload", "Alice /mdadmin clearinstances");
        // There is one refusal per command, and the reload message never appears because Alice is
        // not an operator.
        assertEquals(2, messages("Alice").stream().filter(m -> m.equals("You do not have permission.")).count());
        assertFalse(told("Alice", "reloaded"));
    }

    @Test
    void schematicAddedToATierPoolIsPastedAsItsRooms() throws Exception {
        File dungeons = new File(plugin.getDataFolder(), "dungeons.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dungeons);
        // An empty pool makes the added schematic the only template, so every generated room must
        // be vault.
        config.set("tiers.NOVICE.roomPool", List.of());
        config.save(dungeons);
        // 2 x 1 x 2 blocks: emerald, lodestone / air, emerald (index x + z * width)
        CompoundBinaryTag schematic = CompoundBinaryTag.builder()
                .putInt("Version", 2).putShort("Width", (short) 2).putShort("Height", (short) 1).putShort("Length", (short) 2)
                .put("Palette", CompoundBinaryTag.builder().putInt("minecraft:emerald_block", 0)
                        .putInt("minecraft:lodestone", 1).putInt("minecraft:air", 2).build())
                .putByteArray("BlockData", new byte[]{0, 1, 2, 0}).build();
        // The file is written GZIP-compressed into the rooms folder, where the create command
        // finds it by name.
        File rooms = new File(plugin.getDataFolder(), "rooms");
        try (OutputStream out = new FileOutputStream(new File(rooms, "vault.schem"))) {
            BinaryTagIO.writer().write(schematic, out, BinaryTagIO.Compression.GZIP);
        }

        // Adding the same name twice is reported as a duplicate, and the pool keeps a single
        // entry.
        run("op Alice", "Alice /dungeon admin create NOVICE vault", "Alice /dungeon admin create NOVICE vault");
        assertTrue(told("Alice", "Added schematic vault to tier NOVICE"));
        assertTrue(told("Alice", "Schematic already in pool."));
        assertEquals(List.of("vault"), YamlConfiguration.loadConfiguration(dungeons).getStringList("tiers.NOVICE.roomPool"));

        run("Alice /dungeon create NOVICE", "wait 2");
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByPlayer(player("Alice").getUniqueId());
        World world = instance.getWorld();
        for (DungeonRoom room : instance.getRooms()) {
            assertEquals("vault", room.getTemplateId());
            // Subtracting (0.5, 1, 0.5) brings the room location down to its floor block. The
            // schematic's first corner is expected 8 blocks west and 8 blocks north of that block.
            Location center = room.getWorldLocation().clone().subtract(0.5, 1, 0.5);
            int x = center.getBlockX() - 8;
            int y = center.getBlockY();
            int z = center.getBlockZ() - 8;
            // BlockData is indexed by x + z * 2: index 0 is (0,0) emerald, 1 is (1,0) lodestone, 2
            // is (0,1) air and 3 is (1,1) emerald.
            assertEquals(Material.EMERALD_BLOCK, world.getBlockAt(x, y, z).getType());
            assertEquals(Material.LODESTONE, world.getBlockAt(x + 1, y, z).getType());
            assertEquals(Material.AIR, world.getBlockAt(x, y, z + 1).getType());
            assertEquals(Material.EMERALD_BLOCK, world.getBlockAt(x + 1, y, z + 1).getType());
            // The centre lies outside the 2 x 2 paste and must be air.
            assertEquals(Material.AIR, world.getBlockAt(center.getBlockX(), y, center.getBlockZ()).getType());
        }
    }

    @Test
    void setBossSpawnsThatBossOnlyInsideAnInstance() throws Exception {
        run("op Alice", "Alice /dungeon admin setboss FROST_QUEEN");
        assertTrue(told("Alice", "Could not spawn boss. You must be inside an active instance."));

        run("Alice /dungeon create NOVICE", "wait 2");
        // Counting before and after the command shows exactly one new queen, and the lowercase
        // type name is accepted.
        long queens = queens();
        run("Alice /dungeon admin setboss frost_queen");
        assertTrue(told("Alice", "Spawned test boss FROST_QUEEN"));
        assertEquals(queens + 1, queens());
    }

    private long queens() {
        // Counts strays whose custom name, with colour codes stripped, is Frost Queen.
        return player("Alice").getWorld().getEntities().stream()
                .filter(e -> e.getType() == EntityType.STRAY && "Frost Queen".equals(ChatColor.stripColor(e.getCustomName()))).count();
    }

    @Test
    void reloadRereadsTheFilesAndClearInstancesEmptiesTheQueue() throws Exception {
        // With a single slot, Alice's instance fills the server, so Bob's request is queued.
        setConfig("maxActiveInstances", 1);
        // A loot table with one RARE item makes the material of the given item predictable: a
        // trident in the first slot.
        Files.writeString(new File(plugin.getDataFolder(), "loot.yml").toPath(),
                "items:\n  only: {rarity: RARE, material: TRIDENT, displayName: Only, requiredTier: 1}\n");
        run("op Alice", "Alice /dungeon admin reload");
        assertTrue(told("Alice", "MythicDungeons reloaded."));

        run("Alice /dungeon create NOVICE", "wait 2", "Bob /dungeon create NOVICE", "Alice /dungeon admin giveloot Bob RARE");
        assertTrue(told("Bob", "All dungeon instances are currently busy. Your party was queued."));
        assertTrue(told("Alice", "Gave RARE loot to Bob"));
        assertEquals(Material.TRIDENT, player("Bob").getInventory().getItem(0).getType());
        // The name is captured before clearing so the unload can be checked afterwards.
        String world = player("Alice").getWorld().getName();

        // After the 200-tick wait Bob is still in the main world. This shows the freed slot did
        // not start his cleared request.
        run("Alice /dungeon admin clearinstances", "Alice /dungeon list", "wait 200");
        assertTrue(told("Alice", "All active instances were cleared."));
        assertTrue(told("Alice", "Active instances: 0/1"));
        assertTrue(told("Alice", "Queue size: 0"));
        assertNull(Bukkit.getWorld(world));
        assertEquals("world", player("Alice").getWorld().getName());
        assertEquals("world", player("Bob").getWorld().getName());

        run("Alice /dungeon admin giveloot Nobody RARE");
        assertTrue(told("Alice", "Target player not online."));
    }
}
