// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public List<ItemStack> getContents() {
        return Arrays.asList(contents.clone());
    }

    /** Each item into the first empty slot; what does not fit comes back by its argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = Arrays.asList(contents).indexOf(null);
            if (free < 0) {
                leftover.put(i, items[i]);
            } else {
                contents[free] = items[i];
            }
        }
        return leftover;
    }
}
