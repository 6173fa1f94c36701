// Stand-in for the Hytale server (stubs/): a world's entities.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store = new Store<>(this);

    public EntityStore(World world) { this.world = world; }

    public Store<EntityStore> getStore() { return store; }

    public World getWorld() { return world; }
}
