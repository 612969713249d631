package com.dralerix.loginsystem.auth;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The inventory a player had on joining, kept aside while they authenticate, with the world it
 * belongs to. The items are copies, so clearing the live inventory does not touch them.
 */
public record InventorySnapshot(String worldName, ItemStack[] contents) {
    public static InventorySnapshot capture(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) contents[i] = contents[i].clone();
        }
        return new InventorySnapshot(player.getWorld().getName(), contents);
    }

    public void restore(Player player) {
        player.getInventory().setContents(contents);
    }
}
