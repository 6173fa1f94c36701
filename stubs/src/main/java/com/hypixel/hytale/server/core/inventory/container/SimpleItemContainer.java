// Stand-in for the Hytale server (stubs/): a fixed number of slots, each empty or holding one stack.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class SimpleItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) { slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public synchronized ItemStack getItemStack(short slot) { return slots[slot]; }

    /** Onto a stack of the same item, else into the first empty slot; false where neither is. */
    public synchronized boolean addItemStack(ItemStack stack) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getItemId().equals(stack.getItemId())) {
                slots[i] = new ItemStack(stack.getItemId(), slots[i].getQuantity() + stack.getQuantity());
                return true;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].isEmpty()) {
                slots[i] = stack;
                return true;
            }
        }
        return false;
    }

    /** Takes one of the item, where there is one. */
    public synchronized void removeOne(String itemId) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getItemId().equals(itemId)) {
                slots[i] = slots[i].getQuantity() > 1 ? new ItemStack(itemId, slots[i].getQuantity() - 1) : null;
                return;
            }
        }
    }

    @Override
    public synchronized String toString() {
        List<String> stacks = new ArrayList<>();
        for (ItemStack stack : slots) if (stack != null && !stack.isEmpty()) stacks.add(stack.toString());
        return stacks.isEmpty() ? "(empty)" : String.join(", ", stacks);
    }
}
