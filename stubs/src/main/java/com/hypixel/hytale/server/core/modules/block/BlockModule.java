// Stand-in for the Hytale server (stubs/): the components of the block at a position.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockModule {
    private BlockModule() { }

    /** The block's component of that type, or null where it has none. */
    @SuppressWarnings("unchecked")
    public static <T> T getComponent(ComponentType<ChunkStore, T> type, World world, int x, int y, int z) {
        return type == ItemContainerBlock.getComponentType() ? (T) world.getContainer(x, y, z) : null;
    }
}
