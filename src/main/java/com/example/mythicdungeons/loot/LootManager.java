/*
 * Loads loot definitions from loot.yml grouped by rarity, rolls and builds loot items for players,
 * hands out boss and room-chest rewards, and runs a token shop inventory. reload fills
 * lootByRarity, which every later roll reads. createLootItemForPlayer picks a rarity, filters by
 * tier and by the player's last eight drops, picks by weight and builds the ItemStack. Shop
 * listings are rebuilt on each use, a click is matched back to a listing by similarity, and its
 * price is read from the lore. Token balances are read and changed through DataStorage.
 */
package com.example.mythicdungeons.loot;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.util.WeightedRandom;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class LootManager {

    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    private final Random random;
    /**
     * Each reload gives every rarity a list, so get(rarity) never returns null afterwards.
     */
    private final Map<LootRarity, List<LootItemDefinition>> lootByRarity;
    /**
     * Per player, ids of recent drops, oldest first, capped at eight by rememberLoot; reload does
     * not clear it.
     */
    private final Map<UUID, Deque<String>> recentLoot;
    private String shopTitle;
    /**
     * One shared holder marks every shop inventory, and isShopInventory checks for its type.
     */
    private final ShopHolder shopHolder;

    public LootManager(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.random = new Random();
        this.lootByRarity = new EnumMap<>(LootRarity.class);
        this.recentLoot = new HashMap<>();
        this.shopHolder = new ShopHolder();
        // Loads in the constructor, so the manager can roll loot as soon as it is built.
        reload();
    }

    public void reload() {
        // Replaces each rarity's list instead of clearing it, so old definitions are dropped
        // before the file is read again.
        for (LootRarity rarity : LootRarity.values()) {
            lootByRarity.put(rarity, new ArrayList<>());
        }

        shopTitle = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("shop.title", "Dungeon Shop"));

        try {
            File lootFile = new File(plugin.getDataFolder(), "loot.yml");
            if (!lootFile.exists()) {
                // Copies the bundled default only when no loot.yml exists, leaving an edited file
                // untouched.
                plugin.saveResource("loot.yml", false);
            }
            FileConfiguration config = YamlConfiguration.loadConfiguration(lootFile);
            ConfigurationSection section = config.getConfigurationSection("items");
            // With no items section every pool stays empty, and each roll then yields a gold
            // nugget.
            if (section == null) {
                return;
            }

            for (String key : section.getKeys(false)) {
                ConfigurationSection itemSection = section.getConfigurationSection(key);
                if (itemSection == null) {
                    continue;
                }
                // Missing or unknown rarity text falls back to COMMON, and an unmatched material
                // to STONE, so a typo still loads the item instead of skipping it.
                LootRarity rarity = LootRarity.fromString(itemSection.getString("rarity", "COMMON"));
                Material material = Material.matchMaterial(itemSection.getString("material", "STONE"));
                if (material == null) {
                    material = Material.STONE;
                }

                Map<String, Integer> enchants = new HashMap<>();
                ConfigurationSection enchantSection = itemSection.getConfigurationSection("enchantments");
                if (enchantSection != null) {
                    for (String enchantKey : enchantSection.getKeys(false)) {
                        // Names are stored as written; buildItem resolves them later and skips any
                        // it cannot match.
                        enchants.put(enchantKey, enchantSection.getInt(enchantKey, 1));
                    }
                }

                // The section key becomes the id used in the recent-loot history, and also the
                // display name when none is set.
                LootItemDefinition def = new LootItemDefinition(
                        key,
                        itemSection.getString("displayName", key),
                        itemSection.getStringList("lore"),
                        material,
                        enchants,
                        itemSection.getInt("customModelData", 0),
                        itemSection.getDouble("dropChance", 0.10),
                        itemSection.getInt("requiredTier", 1),
                        rarity
                );
                lootByRarity.get(rarity).add(def);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load loot tables.", ex);
        }
    }

    /**
     * Thresholds on one draw in [0,1): below 0.60 gives COMMON (60%), below 0.85 RARE (25%), below
     * 0.95 EPIC (10%), else LEGENDARY (5%); a draw of 0.90 gives EPIC.
     */
    public LootRarity rollRarity() {
        double roll = random.nextDouble();
        if (roll < 0.60) {
            return LootRarity.COMMON;
        }
        if (roll < 0.85) {
            return LootRarity.RARE;
        }
        if (roll < 0.95) {
            return LootRarity.EPIC;
        }
        return LootRarity.LEGENDARY;
    }

    /**
     * A non-null forcedRarity skips the roll; tier must not be null, since its level is read.
     */
    public ItemStack createLootItemForPlayer(UUID playerId, DungeonTier tier, LootRarity forcedRarity) {
        LootRarity rarity = forcedRarity == null ? rollRarity() : forcedRarity;
        // Works on a copy, so removing out-of-tier items leaves the loaded pool intact.
        List<LootItemDefinition> pool = new ArrayList<>(lootByRarity.getOrDefault(rarity, Collections.emptyList()));
        // An item with requiredTier 3 is removed in a tier-2 dungeon and kept in tier 3 or higher.
        pool.removeIf(item -> item.getRequiredTier() > tier.getLevel());

        if (pool.isEmpty()) {
            // When no item of this rarity fits the tier, a gold nugget is given and nothing is
            // added to the history.
            return new ItemStack(Material.GOLD_NUGGET, 1);
        }

        // Creates the history on first use, so a player never seen before works too.
        Deque<String> recent = recentLoot.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        List<LootItemDefinition> filtered = new ArrayList<>();
        for (LootItemDefinition def : pool) {
            if (!recent.contains(def.getId())) {
                filtered.add(def);
            }
        }
        // If every eligible item is among the last eight drops, repeats are allowed instead of
        // giving nothing.
        if (filtered.isEmpty()) {
            filtered = pool;
        }

        // Records the chosen id before building, so the player's next rolls avoid it while it
        // stays among the last eight.
        LootItemDefinition selected = WeightedRandom.pick(filtered, LootItemDefinition::getDropChance, random);
        rememberLoot(playerId, selected.getId());
        return buildItem(selected);
    }

    public void distributeBossLoot(DungeonInstance instance, Party party) {
        if (instance == null || party == null) {
            return;
        }

        // Each online member gets one EPIC item, a further chance at a LEGENDARY item and tokens;
        // offline members are skipped and get nothing.
        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player == null || !player.isOnline()) {
                continue;
            }

            ItemStack epic = createLootItemForPlayer(memberId, instance.getTier(), LootRarity.EPIC);
            giveItem(player, epic);

            // nextDouble is below 1, so this passes about 5% of the time.
            if (random.nextDouble() <= 0.05) {
                ItemStack legendary = createLootItemForPlayer(memberId, instance.getTier(), LootRarity.LEGENDARY);
                giveItem(player, legendary);
            }

            // A tier of level 3 gives 75 tokens.
            int tokens = 25 * instance.getTier().getLevel();
            dataStorage.addTokens(memberId, tokens);
            player.sendMessage(ChatColor.GOLD + "Boss reward: Epic loot + " + tokens + " tokens.");
        }
    }

    public void distributeRoomChestLoot(Player player, DungeonTier tier) {
        if (player == null) {
            return;
        }

        // A null rarity lets rollRarity choose, so chests use the 60/25/10/5 odds.
        ItemStack rolled = createLootItemForPlayer(player.getUniqueId(), tier, null);
        giveItem(player, rolled);
    }

    public void openShop(Player player) {
        if (player == null) {
            return;
        }

        // 27 slots make three rows of nine; the shop is recognized by its holder, not by this
        // title.
        Inventory inventory = Bukkit.createInventory(shopHolder, 27, shopTitle);
        for (Map.Entry<Integer, ItemStack> entry : createShopItems().entrySet()) {
            inventory.setItem(entry.getKey(), entry.getValue());
        }
        player.openInventory(inventory);
    }

    /**
     * Builds new listings on every call; slots 10, 12, 14 and 16 sit in the middle row. The price
     * exists only in a lore line, which handleShopPurchase parses back.
     */
    private Map<Integer, ItemStack> createShopItems() {
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        items.put(10, createShopItem(Material.GOLDEN_APPLE, "&6Healing Draft", 120, "Strong emergency healing consumable"));
        items.put(12, createShopItem(Material.ENDER_PEARL, "&bBlink Charge", 180, "Short-range tactical teleport"));
        items.put(14, createShopItem(Material.TOTEM_OF_UNDYING, "&dRevival Sigil", 420, "Automatic protection from lethal hit"));
        items.put(16, createShopItem(Material.NETHERITE_SCRAP, "&5Forge Catalyst", 520, "Upgrade material for high tier crafting"));
        return items;
    }

    private ItemStack findShopItem(ItemStack clickedItem) {
        for (ItemStack listed : createShopItems().values()) {
            // isSimilar compares type and meta but not amount; the matched listing, not the
            // clicked stack, is what gets sold.
            if (listed.isSimilar(clickedItem)) {
                return listed;
            }
        }
        return null;
    }

    public boolean isShopInventory(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof ShopHolder;
    }

    /**
     * Returns false when the click is not a priced listing, and true once a purchase is attempted,
     * including one refused for lack of tokens.
     */
    public boolean handleShopPurchase(Player player, ItemStack clickedItem) {
        if (player == null || clickedItem == null || clickedItem.getType() == Material.AIR) {
            return false;
        }

        ItemStack listed = findShopItem(clickedItem);
        if (listed == null) {
            return false;
        }

        ItemMeta meta = listed.getItemMeta();
        if (meta == null || meta.getLore() == null || meta.getLore().isEmpty()) {
            return false;
        }

        // Healing Draft's lore reads Cost: 120 tokens, so the cost found is 120.
        int cost = extractCost(meta.getLore());
        if (cost <= 0) {
            return false;
        }

        int balance = dataStorage.getTokens(player.getUniqueId());
        if (balance < cost) {
            player.sendMessage(ChatColor.RED + "Not enough tokens. Required: " + cost + ", current: " + balance);
            return true;
        }

        // Tokens are taken before the item is given; giveItem drops any overflow on the ground, so
        // the item always reaches the player's inventory or feet.
        dataStorage.removeTokens(player.getUniqueId(), cost);
        ItemStack reward = listed.clone();
        ItemMeta rewardMeta = reward.getItemMeta();
        if (rewardMeta != null) {
            // Replacing the description and price lore means the bought item no longer matches any
            // listing under isSimilar.
            rewardMeta.setLore(List.of(ChatColor.GRAY + "Purchased from Dungeon Shop"));
            reward.setItemMeta(rewardMeta);
        }

        giveItem(player, reward);
        player.sendMessage(ChatColor.GREEN + "Purchased item for " + cost + " tokens.");
        return true;
    }

    /** Puts the item into the player's inventory; what does not fit drops at his feet. */
    public void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit; when that map is empty, nothing is dropped.
        player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    private ItemStack createShopItem(Material material, String name, int cost, String description) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        meta.setLore(List.of(
                ChatColor.GRAY + description,
                ChatColor.GOLD + "Cost: " + cost + " tokens"
        ));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Uses the first lore line that contains cost: once colors are stripped, ignoring case, and
     * joins all its digits, so Cost: 520 tokens gives 520; returns -1 when no such line has
     * digits.
     */
    private int extractCost(List<String> lore) {
        for (String line : lore) {
            String stripped = ChatColor.stripColor(line);
            if (stripped == null || !stripped.toLowerCase().contains("cost:")) {
                continue;
            }
            String digits = stripped.replaceAll("[^0-9]", "");
            if (!digits.isBlank()) {
                return Integer.parseInt(digits);
            }
        }
        return -1;
    }

    private void rememberLoot(UUID playerId, String itemId) {
        Deque<String> deque = recentLoot.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        deque.addLast(itemId);
        // Keeps at most eight ids, so a ninth drop pushes out the oldest.
        while (deque.size() > 8) {
            deque.removeFirst();
        }
    }

    private ItemStack buildItem(LootItemDefinition def) {
        ItemStack item = new ItemStack(def.getMaterial(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', def.getDisplayName()));
        List<String> lore = new ArrayList<>();
        for (String line : def.getLore()) {
            lore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        // The rarity line always comes after the configured lore.
        lore.add(ChatColor.DARK_GRAY + "Rarity: " + def.getRarity().name());
        meta.setLore(lore);

        // Zero or a negative value leaves custom model data unset.
        if (def.getCustomModelData() > 0) {
            meta.setCustomModelData(def.getCustomModelData());
        }

        for (Map.Entry<String, Integer> entry : def.getEnchantments().entrySet()) {
            // Tries the Bukkit enchantment name in upper case first, then the lower-case minecraft
            // namespaced key, so either style resolves; unknown names are skipped.
            Enchantment enchantment = Enchantment.getByName(entry.getKey().toUpperCase());
            if (enchantment == null) {
                NamespacedKey key = NamespacedKey.minecraft(entry.getKey().toLowerCase());
                enchantment = Enchantment.getByKey(key);
            }
            if (enchantment != null) {
                // Levels below 1 are raised to 1, and true lets levels go past the enchantment's
                // normal maximum.
                meta.addEnchant(enchantment, Math.max(1, entry.getValue()), true);
            }
        }
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Serves only as a type marker for isShopInventory; getInventory returns null.
     */
    private static class ShopHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
