/*
 * Builds randomized dungeons in a Bukkit world on a grid of cells spaced 34 blocks apart, using
 * per-tier settings read from dungeons.yml. reload parses the config into tierDefinitions, which
 * generateDungeon later reads for room counts and the template pool. generateDungeon grows a map
 * of GridPoint to DungeonRoom outward from a start cell at the origin. Each new room is joined to
 * an existing cell by corridor cells found with an A* search; then a boss room is chosen and
 * treasure and trap rooms are ensured. Only after that is each room pasted from a WorldEdit
 * schematic named after its template, or built from plain blocks when no paste succeeds.
 */
package com.example.mythicdungeons.dungeon;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class DungeonGenerator {

    private final JavaPlugin plugin;
    /**
     * Shared random source for room counts, cell choice, categories and templates; it is not
     * seeded, so layouts cannot be reproduced.
     */
    private final Random random;
    /**
     * Filled by loadTiers; a tier has an entry only when its section exists under tiers in
     * dungeons.yml.
     */
    private final Map<DungeonTier, TierDefinition> tierDefinitions;

    private FileConfiguration dungeonsConfig;
    /**
     * Resolved once from the roomsFolder setting (default "rooms") under the data folder; reload
     * does not re-read that setting.
     */
    private final File roomsDirectory;

    public DungeonGenerator(JavaPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.tierDefinitions = new HashMap<>();
        this.roomsDirectory = new File(plugin.getDataFolder(), plugin.getConfig().getString("roomsFolder", "rooms"));
        // Called here so tiers are usable as soon as the generator is constructed.
        reload();
    }

    /**
     * Ensures the folders exist and copies the bundled dungeons.yml only when the file is missing,
     * so edits are kept; then it reparses the file and rebuilds the tiers. Any exception is logged
     * rather than thrown; if it happens before loadTiers runs, the previous tier definitions stay
     * in place.
     */
    public void reload() {
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Failed to create plugin data folder for dungeon data.");
            }
            if (!roomsDirectory.exists() && !roomsDirectory.mkdirs()) {
                plugin.getLogger().warning("Failed to create rooms directory: " + roomsDirectory.getAbsolutePath());
            }
            File file = new File(plugin.getDataFolder(), "dungeons.yml");
            if (!file.exists()) {
                plugin.saveResource("dungeons.yml", false);
            }
            this.dungeonsConfig = YamlConfiguration.loadConfiguration(file);
            loadTiers();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to reload dungeon configuration.", ex);
        }
    }

    private void loadTiers() {
        // Cleared first so that tiers removed from the file disappear after a reload.
        tierDefinitions.clear();
        ConfigurationSection tiers = dungeonsConfig.getConfigurationSection("tiers");
        if (tiers == null) {
            plugin.getLogger().warning("No dungeon tiers found in dungeons.yml");
            return;
        }

        // Iterates the enum constants, so only sections named exactly after a DungeonTier constant
        // (e.g. NOVICE) are read; other keys are ignored.
        for (DungeonTier tier : DungeonTier.values()) {
            ConfigurationSection section = tiers.getConfigurationSection(tier.name());
            if (section == null) {
                continue;
            }
            String name = section.getString("name", tier.name());
            // minRooms is at least 5 and maxRooms at least minRooms; e.g. minRooms 3 and maxRooms
            // 4 become 5 and 5, and an unset maxRooms becomes minRooms + 2.
            int minRooms = Math.max(5, section.getInt("minRooms", 5));
            int maxRooms = Math.max(minRooms, section.getInt("maxRooms", minRooms + 2));
            List<String> roomPool = section.getStringList("roomPool");
            // An empty or missing pool falls back to five default names, which keeps the pool
            // non-empty for the random picks in pickTemplate.
            if (roomPool.isEmpty()) {
                roomPool = List.of("starter_default", "corridor_default", "treasure_default", "trap_default", "boss_default");
            }
            // Level is floored at 1; the time limit is floored at 300 seconds and defaults to 900.
            int recommendedLevel = Math.max(1, section.getInt("recommendedLevel", 1));
            long timeLimitSeconds = Math.max(300L, section.getLong("timeLimitSeconds", 900L));

            tierDefinitions.put(tier, new TierDefinition(
                    name,
                    minRooms,
                    maxRooms,
                    new ArrayList<>(roomPool),
                    recommendedLevel,
                    timeLimitSeconds
            ));
        }
    }

    public TierDefinition getTierDefinition(DungeonTier tier) {
        return tierDefinitions.get(tier);
    }

    /**
     * Throws IllegalStateException if the tier was not loaded. The layout, the boss choice and the
     * special-room check all finish in the map before any block is placed, so placeRoom sees the
     * final set of occupied cells when it opens doorways.
     */
    public GeneratedDungeon generateDungeon(World world, DungeonTier tier) {
        TierDefinition definition = tierDefinitions.get(tier);
        if (definition == null) {
            throw new IllegalStateException("Tier definition missing for " + tier.name());
        }

        // Inclusive range minRooms..maxRooms; e.g. 5 and 7 give 5 + nextInt(3), so 5 to 7. The
        // Math.max keeps the bound at least 1.
        int roomCount = definition.minRooms + random.nextInt(Math.max(1, definition.maxRooms - definition.minRooms + 1));
        // The doorway passages in buildFallbackRoom run 17 blocks, half of this spacing, so
        // neighbouring passages meet.
        int spacing = 34;
        int baseY = 80;

        Map<GridPoint, DungeonRoom> rooms = new HashMap<>();
        GridPoint start = new GridPoint(0, 0);
        String startTemplate = pickTemplate(definition.roomPool, "starter");
        DungeonRoom startRoom = new DungeonRoom(startTemplate, RoomCategory.START, start.x, start.z);
        rooms.put(start, startRoom);

        int attempts = 0;
        // The goal counts the start room and every non-corridor room. The attempt cap (roomCount *
        // 30, e.g. 210 for 7 rooms) ends the loop even when placements keep failing, so a dungeon
        // can end with fewer rooms than roomCount.
        while (countNonCorridorRooms(rooms) < roomCount && attempts < roomCount * 30) {
            attempts++;
            List<GridPoint> anchors = new ArrayList<>(rooms.keySet());
            // Any existing cell can be the anchor, corridors included, so branches can grow off
            // corridors.
            GridPoint anchor = anchors.get(random.nextInt(anchors.size()));
            // Targets lie in a square around the origin, not around the anchor; for roomCount 7,
            // range is max(4, 3) = 4, so each coordinate is drawn from -4 to 4.
            int range = Math.max(4, roomCount / 2);
            GridPoint target = new GridPoint(random.nextInt((range * 2) + 1) - range,
                    random.nextInt((range * 2) + 1) - range);

            if (rooms.containsKey(target)) {
                continue;
            }

            // A* skips occupied cells other than the goal, so corridors only take empty cells. The
            // search polls at most 220 nodes; targets it cannot reach in that budget are skipped.
            List<GridPoint> path = findPathAStar(anchor, target, rooms.keySet(), 220);
            if (path == null || path.size() < 2) {
                continue;
            }

            // Only interior path cells become corridors: index 0 is the anchor, and the last index
            // is the target, which gets a real room below.
            for (int i = 1; i < path.size() - 1; i++) {
                GridPoint corridorPoint = path.get(i);
                if (!rooms.containsKey(corridorPoint)) {
                    String corridorTemplate = pickTemplate(definition.roomPool, "corridor");
                    rooms.put(corridorPoint, new DungeonRoom(corridorTemplate, RoomCategory.CORRIDOR, corridorPoint.x, corridorPoint.z));
                }
            }

            RoomCategory category = pickRoomCategory();
            String template = pickTemplateForCategory(definition.roomPool, category);
            rooms.put(target, new DungeonRoom(template, category, target.x, target.z));
        }

        // The boss is chosen before the special-room check; that check only converts NORMAL,
        // TREASURE or TRAP rooms, so the boss room is kept.
        assignBossRoom(rooms, start, definition.roomPool);
        ensureSpecialRooms(rooms, definition.roomPool);

        List<DungeonRoom> roomList = new ArrayList<>(rooms.values());
        // Grid cell (gx, gz) maps to block (gx*34, 80, gz*34); the stored location is the centre
        // of the block one above the floor.
        for (DungeonRoom room : roomList) {
            Location center = new Location(world, room.getGridX() * spacing, baseY, room.getGridZ() * spacing);
            room.setWorldLocation(center.clone().add(0.5, 1, 0.5));
            placeRoom(world, room, center, rooms.keySet());
        }

        // If assignBossRoom found no candidate, the start room stands in as the boss location.
        DungeonRoom bossRoom = roomList.stream()
                .filter(r -> r.getCategory() == RoomCategory.BOSS)
                .findFirst()
                .orElse(startRoom);

        // Both returned locations are one block higher than the stored room locations.
        return new GeneratedDungeon(roomList, startRoom.getWorldLocation().clone().add(0, 1, 0), bossRoom.getWorldLocation().clone().add(0, 1, 0));
    }

    /**
     * A missing category replaces one room through convertRandomNormalRoom; treasure is handled
     * first, then trap.
     */
    private void ensureSpecialRooms(Map<GridPoint, DungeonRoom> rooms, List<String> roomPool) {
        boolean hasTreasure = rooms.values().stream().anyMatch(r -> r.getCategory() == RoomCategory.TREASURE);
        boolean hasTrap = rooms.values().stream().anyMatch(r -> r.getCategory() == RoomCategory.TRAP);

        if (!hasTreasure) {
            convertRandomNormalRoom(rooms, RoomCategory.TREASURE, pickTemplateForCategory(roomPool, RoomCategory.TREASURE));
        }
        if (!hasTrap) {
            convertRandomNormalRoom(rooms, RoomCategory.TRAP, pickTemplateForCategory(roomPool, RoomCategory.TRAP));
        }
    }

    /**
     * Puts a new DungeonRoom with the given category and template at a random NORMAL cell,
     * replacing the old object. START, CORRIDOR and BOSS rooms are never chosen. If there are no
     * NORMAL, TREASURE or TRAP rooms, the map is left unchanged.
     */
    private void convertRandomNormalRoom(Map<GridPoint, DungeonRoom> rooms, RoomCategory newCategory, String newTemplate) {
        List<Map.Entry<GridPoint, DungeonRoom>> candidates = new ArrayList<>();
        for (Map.Entry<GridPoint, DungeonRoom> entry : rooms.entrySet()) {
            RoomCategory category = entry.getValue().getCategory();
            if (category == RoomCategory.NORMAL) {
                candidates.add(entry);
            }
        }
        if (candidates.isEmpty()) {
            // No normal room left: the other special category then has several rooms, take one of those
            rooms.entrySet().stream().filter(e -> e.getValue().getCategory() == RoomCategory.TREASURE
                    || e.getValue().getCategory() == RoomCategory.TRAP).forEach(candidates::add);
        }
        if (candidates.isEmpty()) {
            return;
        }
        Map.Entry<GridPoint, DungeonRoom> chosen = candidates.get(random.nextInt(candidates.size()));
        rooms.put(chosen.getKey(), new DungeonRoom(newTemplate, newCategory, chosen.getKey().x, chosen.getKey().z));
    }

    /**
     * Picks the non-corridor, non-start room with the greatest Manhattan distance from the start
     * and replaces it with a new BOSS room. For example, cells (3,-2) and (0,4) score 5 and 4, so
     * (3,-2) wins. On ties, the cell the HashMap yields first is kept.
     */
    private void assignBossRoom(Map<GridPoint, DungeonRoom> rooms, GridPoint start, List<String> roomPool) {
        GridPoint farthest = null;
        int farthestDistance = Integer.MIN_VALUE;

        for (Map.Entry<GridPoint, DungeonRoom> entry : rooms.entrySet()) {
            RoomCategory category = entry.getValue().getCategory();
            if (category == RoomCategory.CORRIDOR || category == RoomCategory.START) {
                continue;
            }
            int distance = Math.abs(entry.getKey().x - start.x) + Math.abs(entry.getKey().z - start.z);
            if (distance > farthestDistance) {
                farthestDistance = distance;
                farthest = entry.getKey();
            }
        }

        // Only start and corridor cells exist, so no boss room is assigned.
        if (farthest == null) {
            return;
        }

        // Existing BOSS rooms are demoted to NORMAL so that only the new one remains a boss.
        for (DungeonRoom room : rooms.values()) {
            if (room.getCategory() == RoomCategory.BOSS) {
                room.setCategory(RoomCategory.NORMAL);
            }
        }
        rooms.put(farthest, new DungeonRoom(pickTemplateForCategory(roomPool, RoomCategory.BOSS), RoomCategory.BOSS, farthest.x, farthest.z));
    }

    /**
     * START is counted too, since only corridors are excluded.
     */
    private int countNonCorridorRooms(Map<GridPoint, DungeonRoom> rooms) {
        int count = 0;
        for (DungeonRoom room : rooms.values()) {
            if (room.getCategory() != RoomCategory.CORRIDOR) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cumulative thresholds: below 0.18 gives treasure (18%), 0.18 to 0.35 gives trap (17%), and
     * the rest normal (65%). BOSS is never returned here.
     */
    private RoomCategory pickRoomCategory() {
        double roll = random.nextDouble();
        if (roll < 0.18) {
            return RoomCategory.TREASURE;
        }
        if (roll < 0.35) {
            return RoomCategory.TRAP;
        }
        return RoomCategory.NORMAL;
    }

    /**
     * Case-insensitive substring match, so "boss" matches "Boss_Arena" or any other name
     * containing it. With no match, it picks uniformly from the whole pool; the pool must be
     * non-empty or nextInt throws.
     */
    private String pickTemplate(List<String> pool, String keyword) {
        List<String> filtered = new ArrayList<>();
        for (String name : pool) {
            if (name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
                filtered.add(name);
            }
        }
        if (filtered.isEmpty()) {
            return pool.get(random.nextInt(pool.size()));
        }
        return filtered.get(random.nextInt(filtered.size()));
    }

    /**
     * NORMAL rooms draw from the whole pool without filtering by name.
     */
    private String pickTemplateForCategory(List<String> pool, RoomCategory category) {
        return switch (category) {
            case START -> pickTemplate(pool, "starter");
            case CORRIDOR -> pickTemplate(pool, "corridor");
            case TREASURE -> pickTemplate(pool, "treasure");
            case TRAP -> pickTemplate(pool, "trap");
            case BOSS -> pickTemplate(pool, "boss");
            case NORMAL -> pool.get(random.nextInt(pool.size()));
        };
    }

    /**
     * Builds the fallback room when no schematic file exists, when the paste returns false, or
     * when an exception is thrown, so every room gets some structure.
     */
    private void placeRoom(World world, DungeonRoom room, Location center, Set<GridPoint> occupied) {
        try {
            File schematic = resolveSchematic(room.getTemplateId());
            boolean pasted = false;
            if (schematic != null) {
                // The paste target is shifted 8 blocks in the negative x and z directions from the
                // room centre.
                pasted = pasteSchematic(world, schematic, center.clone().subtract(8, 0, 8));
            }
            if (!pasted) {
                buildFallbackRoom(world, room, center, occupied);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed placing room " + room.getTemplateId() + ". Building fallback.", ex);
            buildFallbackRoom(world, room, center, occupied);
        }
    }

    /**
     * Prefers the .schem file over .schematic when both exist. Returns null for a null or blank
     * id, or when neither file exists.
     */
    private File resolveSchematic(String templateId) {
        if (templateId == null || templateId.isBlank()) {
            return null;
        }
        File schem = new File(roomsDirectory, templateId + ".schem");
        if (schem.exists()) {
            return schem;
        }
        File schematic = new File(roomsDirectory, templateId + ".schematic");
        return schematic.exists() ? schematic : null;
    }

    /**
     * Returns false instead of throwing when WorldEdit is absent or disabled, when the file format
     * is not recognised, or when reading or pasting fails; placeRoom then builds the fallback. The
     * try-with-resources closes the stream, the reader and the edit session.
     */
    private boolean pasteSchematic(World world, File file, Location location) {
        Plugin worldEditPlugin = plugin.getServer().getPluginManager().getPlugin("WorldEdit");
        if (worldEditPlugin == null || !worldEditPlugin.isEnabled()) {
            return false;
        }

        ClipboardFormat format = ClipboardFormats.findByFile(file);
        if (format == null) {
            return false;
        }

        try (FileInputStream fis = new FileInputStream(file);
             ClipboardReader reader = format.getReader(fis);
             EditSession session = WorldEdit.getInstance().newEditSession(BukkitAdapter.adapt(world))) {

            Clipboard clipboard = reader.read();
            // ignoreAirBlocks(false) makes air in the schematic overwrite the blocks already
            // there.
            Operation operation = new ClipboardHolder(clipboard)
                    .createPaste(session)
                    .to(BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ()))
                    .ignoreAirBlocks(false)
                    .build();
            Operations.complete(operation);
            return true;
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Schematic paste IO failure: " + file.getName(), ex);
            return false;
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Schematic paste failure: " + file.getName(), ex);
            return false;
        }
    }

    /**
     * Builds a square room with a side of 9 for corridors, 21 for the boss and 15 for all others,
     * so half is 4, 10 or 7. Each column gets a floor at y, wall blocks on the outer ring and at
     * the ceiling (h == 5), and air inside. Passing false to setType skips physics updates.
     */
    private void buildFallbackRoom(World world, DungeonRoom room, Location center, Set<GridPoint> occupied) {
        RoomCategory category = room.getCategory();
        int size = switch (category) {
            case CORRIDOR -> 9;
            case BOSS -> 21;
            default -> 15;
        };
        int half = size / 2;
        int y = center.getBlockY();

        Material floor = switch (category) {
            case START -> Material.SMOOTH_STONE;
            case CORRIDOR -> Material.DEEPSLATE_BRICKS;
            case TREASURE -> Material.GILDED_BLACKSTONE;
            case TRAP -> Material.POLISHED_BLACKSTONE_BRICKS;
            case BOSS -> Material.CRYING_OBSIDIAN;
            default -> Material.STONE_BRICKS;
        };

        Material wall = switch (category) {
            case START -> Material.COBBLESTONE;
            case CORRIDOR -> Material.DEEPSLATE;
            case TREASURE -> Material.DEEPSLATE_TILES;
            case TRAP -> Material.MOSSY_STONE_BRICKS;
            case BOSS -> Material.POLISHED_BLACKSTONE;
            default -> Material.STONE_BRICKS;
        };

        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                Block floorBlock = world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z);
                floorBlock.setType(floor, false);
                for (int h = 1; h <= 5; h++) {
                    Block block = world.getBlockAt(center.getBlockX() + x, y + h, center.getBlockZ() + z);
                    boolean edge = Math.abs(x) == half || Math.abs(z) == half || h == 5;
                    if (edge) {
                        block.setType(wall, false);
                    } else {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }

        // A doorway towards each neighbouring room and a walled way from it to halfway there (rooms are 34 blocks apart), where the neighbour's way meets it
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // Grid adjacency alone decides which passages are cut: a neighbouring cell gets one
            // whether or not the A* path joined the two cells.
            if (!occupied.contains(new GridPoint(room.getGridX() + d[0], room.getGridZ() + d[1]))) {
                continue;
            }
            // Starts on the wall ring (i == half), so that wall is overwritten with air, leaving a
            // doorway 3 wide and 3 high. For example, a corridor (half 4) extends 14 blocks out,
            // to offset 17, the same column the neighbour's passage reaches from the other side.
            for (int i = half; i <= 17; i++) {
                for (int w = -2; w <= 2; w++) {
                    // The w term spreads the passage across its direction; for d = (1,0), x
                    // advances with i and z varies with w.
                    int bx = center.getBlockX() + d[0] * i + d[1] * w;
                    int bz = center.getBlockZ() + d[1] * i + d[0] * w;
                    world.getBlockAt(bx, y, bz).setType(floor, false);
                    for (int h = 1; h <= 4; h++) {
                        world.getBlockAt(bx, y + h, bz).setType(Math.abs(w) == 2 || h == 4 ? wall : Material.AIR, false);
                    }
                }
            }
        }

        // Treasure rooms get two chests, one at the centre and one a block east (x+1).
        if (category == RoomCategory.TREASURE) {
            world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.CHEST, false);
            world.getBlockAt(center.getBlockX() + 1, y + 1, center.getBlockZ()).setType(Material.CHEST, false);
        }
        if (category == RoomCategory.TRAP) {
            // A checkerboard of magma blocks covers the cells of the 5 by 5 centre area where x +
            // z is even: 13 of 25, the centre included. Java's % gives -1 for negative odd sums,
            // so those cells are excluded as well.
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if ((x + z) % 2 == 0) {
                        world.getBlockAt(center.getBlockX() + x, y + 1, center.getBlockZ() + z).setType(Material.MAGMA_BLOCK, false);
                    }
                }
            }
        }
        // The boss room's lodestone sits on the floor at the centre.
        if (category == RoomCategory.BOSS) {
            world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.LODESTONE, false);
        }
    }

    /**
     * A* over the 4-connected grid with a cost of 1 per step. Returns the cells from start to goal
     * inclusive, or null when the queue empties or maxNodes polls pass without reaching the goal.
     * Occupied cells block the way except the goal; the start cell itself is never tested against
     * occupied.
     */
    private List<GridPoint> findPathAStar(GridPoint start, GridPoint goal, Set<GridPoint> occupied, int maxNodes) {
        PriorityQueue<PathNode> open = new PriorityQueue<>(Comparator.comparingDouble(PathNode::f));
        Map<GridPoint, PathNode> allNodes = new HashMap<>();
        Set<GridPoint> closed = new HashSet<>();

        PathNode startNode = new PathNode(start, null, 0, heuristic(start, goal));
        open.add(startNode);
        allNodes.put(start, startNode);
        int explored = 0;

        while (!open.isEmpty() && explored < maxNodes) {
            explored++;
            PathNode current = open.poll();
            if (current.point.equals(goal)) {
                return reconstruct(current);
            }
            closed.add(current.point);

            for (GridPoint neighbor : neighbors(current.point)) {
                if (closed.contains(neighbor) || (!neighbor.equals(goal) && occupied.contains(neighbor))) {
                    continue;
                }
                double tentativeG = current.g + 1;
                PathNode node = allNodes.get(neighbor);
                if (node == null) {
                    node = new PathNode(neighbor, current, tentativeG, heuristic(neighbor, goal));
                    allNodes.put(neighbor, node);
                    open.add(node);
                } else if (tentativeG < node.g) {
                    // The priority queue does not reorder a node whose g changed, so the node is
                    // removed and re-added to reach its new position.
                    open.remove(node);
                    node.g = tentativeG;
                    node.parent = current;
                    open.add(node);
                }
            }
        }

        return null;
    }

    /**
     * Manhattan distance, which never overestimates the remaining steps on a 4-connected grid with
     * unit step cost.
     */
    private double heuristic(GridPoint a, GridPoint b) {
        return Math.abs(a.x - b.x) + Math.abs(a.z - b.z);
    }

    private List<GridPoint> neighbors(GridPoint point) {
        return List.of(
                new GridPoint(point.x + 1, point.z),
                new GridPoint(point.x - 1, point.z),
                new GridPoint(point.x, point.z + 1),
                new GridPoint(point.x, point.z - 1)
        );
    }

    /**
     * Follows parent links back from the goal; addFirst yields start-to-goal order.
     */
    private List<GridPoint> reconstruct(PathNode node) {
        LinkedList<GridPoint> path = new LinkedList<>();
        PathNode current = node;
        while (current != null) {
            path.addFirst(current.point);
            current = current.parent;
        }
        return path;
    }

    /**
     * Per-tier settings, already clamped by loadTiers; the fields are final and set once.
     */
    public static class TierDefinition {
        private final String name;
        private final int minRooms;
        private final int maxRooms;
        private final List<String> roomPool;
        private final int recommendedLevel;
        private final long timeLimitSeconds;

        public TierDefinition(String name, int minRooms, int maxRooms, List<String> roomPool, int recommendedLevel, long timeLimitSeconds) {
            this.name = name;
            this.minRooms = minRooms;
            this.maxRooms = maxRooms;
            this.roomPool = roomPool;
            this.recommendedLevel = recommendedLevel;
            this.timeLimitSeconds = timeLimitSeconds;
        }

        public String getName() {
            return name;
        }

        public int getMinRooms() {
            return minRooms;
        }

        public int getMaxRooms() {
            return maxRooms;
        }

        /**
         * Returns a read-only view over the list built by loadTiers.
         */
        public List<String> getRoomPool() {
            return Collections.unmodifiableList(roomPool);
        }

        public int getRecommendedLevel() {
            return recommendedLevel;
        }

        public long getTimeLimitSeconds() {
            return timeLimitSeconds;
        }
    }

    /**
     * Value-based equals and hashCode let cells act as HashMap keys and set members.
     */
    private static class GridPoint {
        private final int x;
        private final int z;

        private GridPoint(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof GridPoint other) {
                return this.x == other.x && this.z == other.z;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return 31 * x + z;
        }
    }

    /**
     * g is the best known cost from the start and can drop while searching; h is fixed at
     * creation; f = g + h orders the open queue.
     */
    private static class PathNode {
        private final GridPoint point;
        private PathNode parent;
        private double g;
        private final double h;

        private PathNode(GridPoint point, PathNode parent, double g, double h) {
            this.point = point;
            this.parent = parent;
            this.g = g;
            this.h = h;
        }

        private double f() {
            return g + h;
        }
    }
}
