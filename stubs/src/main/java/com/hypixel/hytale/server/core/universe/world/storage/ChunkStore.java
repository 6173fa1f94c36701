// Stand-in for the Hytale server (stubs/): a world's loaded chunks, each an entity with a WorldChunk.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkStore {
    private final World world;
    private final Store<ChunkStore> store = new Store<>(this);
    private final Map<Long, Ref<ChunkStore>> loaded = new ConcurrentHashMap<>();

    public ChunkStore(World world) { this.world = world; }

    /** The component of a loaded chunk, or null; never loads. */
    public <T> T getChunkComponent(long index, ComponentType<ChunkStore, T> type) {
        Ref<ChunkStore> ref = loaded.get(index);
        return ref == null ? null : store.getComponent(ref, type);
    }

    /** Loads the chunk on the world thread when it is not in memory. */
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        return CompletableFuture.supplyAsync(() -> loadChunk(index), world);
    }

    public Ref<ChunkStore> loadChunk(long index) {
        return loaded.computeIfAbsent(index, i -> {
            Ref<ChunkStore> ref = store.addEntity();
            store.putComponent(ref, WorldChunk.getComponentType(), new WorldChunk(i, ref));
            return ref;
        });
    }

    public void unloadChunk(long index) {
        Ref<ChunkStore> ref = loaded.remove(index);
        if (ref != null) store.removeEntity(ref);
    }

    public List<WorldChunk> getLoadedChunks() {
        List<WorldChunk> chunks = new ArrayList<>();
        loaded.values().forEach(ref -> chunks.add(store.getComponent(ref, WorldChunk.getComponentType())));
        return chunks;
    }
}
