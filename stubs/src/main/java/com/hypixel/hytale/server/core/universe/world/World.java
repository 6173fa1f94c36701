// Stand-in for the Hytale server (stubs/): a world with its own thread, its chunks, players and blocks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class World implements Executor {
    private final String name;
    private final ThreadPoolExecutor thread;
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final EntityStore entityStore = new EntityStore(this);
    private final Map<UUID, Ref<EntityStore>> players = new ConcurrentHashMap<>();
    /** Block type index per position; absent = 0, "Empty". */
    private final Map<Vector3i, Integer> blocks = new ConcurrentHashMap<>();
    private final Map<Vector3i, ItemContainerBlock> containers = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
        thread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
            Thread t = new Thread(task, "WorldThread - " + name);
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the task on this world's thread. */
    @Override
    public void execute(Runnable task) { thread.execute(task); }

    public String getName() { return name; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public EntityStore getEntityStore() { return entityStore; }

    /** The player's entity in this world, or null. */
    public Ref<EntityStore> getEntityRef(UUID uuid) { return players.get(uuid); }

    public Map<UUID, Ref<EntityStore>> getPlayers() { return players; }

    public int getBlock(int x, int y, int z) { return blocks.getOrDefault(new Vector3i(x, y, z), 0); }

    /** Sets the block by id: "Empty" removes it, "Chest" comes with a container. */
    public void setBlock(int x, int y, int z, String id, int settings) {
        int index = BlockType.getAssetMap().getIndex(id);
        if (index < 0) throw new IllegalArgumentException("unknown block " + id);
        Vector3i pos = new Vector3i(x, y, z);
        if (index == 0) blocks.remove(pos); else blocks.put(pos, index);
        if (id.equals("Chest")) containers.put(pos, new ItemContainerBlock((short) 18)); else containers.remove(pos);
    }

    /** Position to block type index, for every block that is not Empty. */
    public Map<Vector3i, Integer> getBlocks() { return blocks; }

    public ItemContainerBlock getContainer(int x, int y, int z) { return containers.get(new Vector3i(x, y, z)); }

    /** Waits until this world's thread has run every task queued so far, and those they queued. */
    public void sync() {
        do {
            CompletableFuture.runAsync(() -> { }, this).join();
        } while (!thread.getQueue().isEmpty());
    }

    public void stop() { thread.shutdownNow(); }
}
