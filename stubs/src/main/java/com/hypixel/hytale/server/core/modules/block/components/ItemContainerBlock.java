// Stand-in for the Hytale server (stubs/): the container of a block such as a chest.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ItemContainerBlock {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>();
    private final SimpleItemContainer itemContainer;

    public ItemContainerBlock(short capacity) { itemContainer = new SimpleItemContainer(capacity); }

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() { return TYPE; }

    public SimpleItemContainer getItemContainer() { return itemContainer; }
}
