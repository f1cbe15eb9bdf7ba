package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {
    @Test
    void partyCreateAndDungeonCreateOpenAnInstanceWorld() throws Exception {
        run("Alice /party create", "Alice /dungeon create NOVICE", "wait 2");

        assertTrue(told("Alice", "Party created"));
        String entering = messages("Alice").stream().filter(m -> m.startsWith("Entering dungeon instance ")).findFirst().orElseThrow();
        String id = entering.split(" ")[3];
        assertNotNull(Bukkit.getWorld("md_instance_" + id));
        assertEquals("md_instance_" + id, player("Alice").getWorld().getName());
    }
}
