// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.inventory;

import java.util.Arrays;

public class PlayerInventory {
    private ItemStack[] contents = new ItemStack[41];

    public ItemStack[] getContents() { return contents.clone(); }

    public void setContents(ItemStack[] items) { contents = Arrays.copyOf(items, 41); }

    public void clear() { Arrays.fill(contents, null); }

    /** Puts the item in the first empty slot; false when the inventory is full. */
    public boolean addItem(ItemStack item) {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) {
                contents[i] = item;
                return true;
            }
        }
        return false;
    }
}
