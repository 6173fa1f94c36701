// Stand-in for the Hytale server (stubs/): the player component, holding the inventory.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();
    private final SimpleItemContainer inventory = new SimpleItemContainer((short) 36);

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public SimpleItemContainer getInventory() { return inventory; }

    /** Adds the stack to the inventory of the player entity ref. */
    public static void giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        store.getComponent(ref, TYPE).getInventory().addItemStack(stack);
    }
}
