package de.fenmenex.chunkloader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * FenmenexChunkLoader
 *
 * Force-load chunks permanently: kept loaded and ticking (via WorldHelper.setTicking), re-applied
 * periodically so it also holds across server restarts.
 *
 * Commands:
 *   /cl load [radius] - Load chunk(s) permanently (radius 0-16)
 *   /cl unload - Release the chunk you're standing in
 *   /cl list - List all force-loaded chunks
 *   /cl status - Verify all chunks are loaded and ticking
 *   /cl reload - Reload config from disk
 *   /cl test [off] - Mark nearby chest as tick-test, adds 1 stone/min
 *   /cl give [player] - Give a Chunk Loader block (place + click = chunk stays loaded)
 *   /cl blocks - List all placed Chunk Loader blocks
 *
 * Chunk Loader blocks: place one, click it to toggle its chunk permanently loaded;
 * break it to remove it and get the item back.
 */
public class FenmenexChunkLoader extends JavaPlugin {

    /** Gson for config (de)serialization - configured once, reused for every read/write. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Force-loaded chunks. A chunk stays loaded until it's removed here (/cl unload or /cl reload
     * after editing the config). Persisted to config.json; re-pinned after every restart via the
     * periodic maintain task.
     */
    final List<ChunkEntry> configChunks = Collections.synchronizedList(new ArrayList<>());
    /** Keys of chunks currently pinned by this plugin ("world:cx:cz" or a loader block's pinKey). */
    final Set<String> activeChunkKeys = ConcurrentHashMap.newKeySet();

    /** Item/block id of the Chunk Loader block. */
    static final String LOADER_ITEM = "Fenmenex_Chunk_Loader";
    /**
     * Placed Chunk Loader blocks. Each is 1 block = 1 chunk loaded while active (toggle).
     * Persisted in config.json so restarts keep loaders ACTIVE (the maintain task re-pins them).
     */
    final List<LoaderBlock> loaderBlocks = Collections.synchronizedList(new ArrayList<>());
    /** Max placed Chunk Loader blocks per (non-OP) player; loaded from config (default 3), -1 = unlimited, 0 = none. */
    volatile int maxLoadersPerPlayer = 3;
    /** BlockType asset index of LOADER_ITEM - cached at start(). -1 = unknown. */
    private volatile int loaderBlockIndex = -1;
    private ScheduledFuture<?> maintainTask;

    /**
     * Tick-test mode via /cl test - adds 1 stone to a nearby chest every MINUTE (testTask).
     * The chest position is kept in volatile fields; the timer reads them and validates the chest
     * on the world thread. Stops itself when the chest is gone; skips a tick when the chest is full
     * or its chunk is not loaded.
     */
    private static final String TEST_ITEM = "Rock_Stone";
    volatile String testWorldName;
    volatile int testX, testY, testZ;
    volatile boolean testActive = false;
    private ScheduledFuture<?> testTask;

    /** Interval (ms) of the maintain task that re-applies all pins. */
    private static final long MAINTAIN_INTERVAL_MS = 5000;

    private static final String NO_PERM = "Only operators can use this command!";

    public FenmenexChunkLoader(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Prepare the ticking-pin helper used by WorldHelper.setTicking / WorldHelper.unpinTicking.
        WorldHelper.installTickingPin(this);

        getCommandRegistry().registerCommand(new ChunkLoaderCommand(this));
        // Chunk Loader block: place -> new block (off), click -> toggle chunk, break -> off + remove,
        // damage -> blocked for non-owners.
        try { getEntityStoreRegistry().registerSystem(new LoaderPlaceSystem(this)); } catch (Exception e) { }
        try { getEntityStoreRegistry().registerSystem(new LoaderBreakSystem(this)); } catch (Exception e) { }
        try { getEntityStoreRegistry().registerSystem(new LoaderUseSystem(this)); } catch (Exception e) { }
        try { getEntityStoreRegistry().registerSystem(new LoaderDamageSystem(this)); } catch (Exception e) { }
    }

    @Override
    protected void start() {
        // The config must be loaded before the maintain task starts; that task pins whatever is in
        // configChunks and loaderBlocks.
        loadConfig();

        // Cache the BlockType asset index of the loader block.
        try { loaderBlockIndex = BlockType.getAssetMap().getIndex(LOADER_ITEM); }
        catch (Exception ignored) { }
        // Re-apply keep-loaded + ticking to all static chunks and ACTIVE loader blocks
        // every MAINTAIN_INTERVAL_MS (chunk refs and keep-loaded state don't survive a restart).
        maintainTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> { try { maintainChunks(); } catch (Exception ignored) { } },
                3000, MAINTAIN_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Tick test clock: 1 stone every MINUTE. When inactive, the task does nothing;
        // activate via '/cl test', stop via '/cl test off'.
        testTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> {
                    if (!testActive) return;
                    try { tickTestChest(); } catch (Exception ignored) { }
                }, 60, 60, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        // Tasks are cancelled before the release so that a maintain run cannot pin chunks again
        // after releaseAllChunks has cleared them.
        if (maintainTask != null) maintainTask.cancel(false);
        if (testTask != null) testTask.cancel(false);
        testActive = false;
        releaseAllChunks();
    }

    /** Removes the keep-loaded and ticking pins from all chunks pinned by this plugin and empties
     *  activeChunkKeys (called on shutdown and on /cl reload). */
    void releaseAllChunks() {
        // Keys are split on ':' and only the first three parts are used, so loader pinKeys
        // ("world:cx:cz:B:...") and /cl keys ("world:cx:cz") both resolve to their chunk. A world
        // name containing ':' would fail to parse, and the exception is swallowed.
        for (String key : activeChunkKeys) {
            try {
                String[] p = key.split(":");
                String name = p[0];
                int cx = Integer.parseInt(p[1]);
                int cz = Integer.parseInt(p[2]);
                World w = Universe.get().getWorld(name);
                if (w == null) continue;
                long index = ChunkUtil.indexChunk(cx, cz);
                WorldChunk ch = w.getChunkStore().getChunkComponent(index, WorldChunk.getComponentType());
                if (ch != null) {
                    ch.removeKeepLoaded();
                    WorldHelper.unpinTicking(w, index);
                }
            } catch (Exception ignored) { }
        }
        // The set is cleared even for keys whose world or chunk could not be found, so the next
        // maintain run pins everything again from scratch.
        activeChunkKeys.clear();
    }

    /**
     * Periodic re-application of all force-loaded chunks (and, via maintainLoaderBlocks, of ACTIVE
     * Chunk Loader blocks). Every run re-applies keep-loaded, keep-alive/active timers and ticking,
     * so the chunk is never disposed. Chunks that are not currently in memory are resolved
     * asynchronously and pinned on the world thread.
     */
    private void maintainChunks() {
        maintainLoaderBlocks();
        Map<String, List<ChunkEntry>> byWorld = new HashMap<>();
        synchronized (configChunks) {
            for (ChunkEntry e : configChunks) {
                byWorld.computeIfAbsent(e.world, w -> new ArrayList<>()).add(e);
            }
        }
        for (Map.Entry<String, List<ChunkEntry>> en : byWorld.entrySet()) {
            World world = Universe.get().getWorld(en.getKey());
            if (world == null) continue;
            List<ChunkEntry> entries = en.getValue();
            world.execute(() -> {
                ChunkStore store = world.getChunkStore();
                for (ChunkEntry e : entries) {
                    long index = ChunkUtil.indexChunk(e.x, e.z);
                    String key = e.toKey();
                    WorldChunk chunk = store.getChunkComponent(index, WorldChunk.getComponentType());
                    if (chunk != null) {
                        // Loaded: re-apply keep-loaded, timers and ticking.
                        if (!activeChunkKeys.contains(key)) {
                            chunk.addKeepLoaded();
                            activeChunkKeys.add(key);
                        }
                        chunk.resetKeepAlive();
                        chunk.resetActiveTimer();
                        WorldHelper.setTicking(world, chunk.getReference(), true);
                    } else {
                        // async fallback: resolve ref from index, re-pin on the world thread
                        store.getChunkReferenceAsync(index).thenAcceptAsync(ref -> {
                            if (ref == null || !ref.isValid()) return;
                            WorldChunk ch = ref.getStore().getComponent(ref, WorldChunk.getComponentType());
                            if (ch != null) {
                                // The key is checked again here because another run or a click may
                                // have pinned the chunk while the reference was resolving.
                                if (!activeChunkKeys.contains(key)) {
                                    ch.addKeepLoaded();
                                    activeChunkKeys.add(key);
                                }
                                ch.resetKeepAlive();
                                ch.resetActiveTimer();
                                WorldHelper.setTicking(world, ch.getReference(), true);
                            }
                        }, world);
                    }
                }
            });
        }
    }

    /**
     * Chunk Loader block pins - 1 block = 1 chunk. A block stays active until the owner
     * toggles it off or it gets broken. Same mechanism as maintainChunks, but for the placed
     * loader blocks from the config.
     *
     * Each run also verifies the block at the loader position - if it was removed without a break
     * event (e.g. by other tools), the loader is cleaned up (pin off, config entry dropped, item back
     * to the owner) once it had been confirmed before, or after 10 consecutive mismatches.
     */
    private void maintainLoaderBlocks() {
        Map<String, List<LoaderBlock>> byWorld = new HashMap<>();
        synchronized (loaderBlocks) {
            for (LoaderBlock b : loaderBlocks) {
                byWorld.computeIfAbsent(b.world, w -> new ArrayList<>()).add(b);
            }
        }
        for (Map.Entry<String, List<LoaderBlock>> en : byWorld.entrySet()) {
            World world = Universe.get().getWorld(en.getKey());
            if (world == null) continue;
            List<LoaderBlock> blocks = en.getValue();
            world.execute(() -> {
                ChunkStore store = world.getChunkStore();
                for (LoaderBlock b : blocks) {
                    long index = ChunkUtil.indexChunk(b.cx(), b.cz());
                    String key = b.pinKey();
                    WorldChunk chunk = store.getChunkComponent(index, WorldChunk.getComponentType());
                    if (chunk != null) {
                        // Look up the id of the block at the loader position.
                        String blockId = null;
                        try {
                            int typeId = WorldHelper.getBlock(world, b.x, b.y, b.z);
                            if (typeId >= 0) {
                                BlockType bt = BlockType.getAssetMap().getAsset(typeId);
                                blockId = (bt != null) ? bt.getId() : null;
                            }
                        } catch (Exception ignored) { }
                        // A leading "*" is stripped before the prefix test so that such ids of the
                        // loader block still count as a match.
                        if (blockId != null && blockId.startsWith("*")) blockId = blockId.substring(1);
                        // A prefix match, not equals, so any block id that starts with LOADER_ITEM
                        // counts as the loader.
                        if (blockId != null && blockId.startsWith(LOADER_ITEM)) {
                            b.confirmed = true;
                            b.mismatches = 0;
                        } else if (blockId != null && (b.confirmed || ++b.mismatches >= 10)) {
                            // Until the block was confirmed once, only clean up after 10 consecutive
                            // mismatches (boot phase before asset load).
                            cleanupPhantomLoader(b);
                            continue;
                        }
                        // Block unknown or still within the mismatch grace -> no cleanup, just re-apply.
                    }
                    // This check runs after the phantom check, so an inactive loader whose block
                    // has vanished is still cleaned up and its item returned.
                    if (!b.active) {
                        // Toggled off but still pinned (e.g. pin survived from earlier) - release it.
                        if (activeChunkKeys.remove(key) && chunk != null) {
                            try { chunk.removeKeepLoaded(); } catch (Exception ignored) { }
                            WorldHelper.unpinTicking(world, chunk.getIndex());
                        }
                        continue;
                    }
                    if (chunk != null) {
                        if (!activeChunkKeys.contains(key)) {
                            chunk.addKeepLoaded();
                            activeChunkKeys.add(key);
                        }
                        // keep the chunk alive: reset keep-alive and active timer every run.
                        chunk.resetKeepAlive();
                        chunk.resetActiveTimer();
                        WorldHelper.setTicking(world, chunk.getReference(), true);
                    } else {
                        store.getChunkReferenceAsync(index).thenAcceptAsync(ref -> {
                            if (ref == null || !ref.isValid()) return;
                            WorldChunk ch = ref.getStore().getComponent(ref, WorldChunk.getComponentType());
                            if (ch != null) {
                                if (!activeChunkKeys.contains(key)) {
                                    ch.addKeepLoaded();
                                    activeChunkKeys.add(key);
                                }
                                ch.resetKeepAlive();
                                ch.resetActiveTimer();
                                WorldHelper.setTicking(world, ch.getReference(), true);
                            }
                        }, world);
                    }
                }
            });
        }
    }

    /** Phantom: block removed without a break event -> pin off, config entry gone, item back to the
     *  owner. Runs on the world thread. */
    void cleanupPhantomLoader(LoaderBlock b) {
        unpinLoader(b);
        loaderBlocks.remove(b);
        saveConfig();
        try {
            // A malformed owner string throws in UUID.fromString and is swallowed; by then the pin
            // and the entry are already gone.
            if (b.owner != null) giveLoaderItem(UUID.fromString(b.owner));
        } catch (Exception ignored) { }
    }

    /** Release a loader's keep-loaded and ticking pin, if it is currently pinned. */
    void unpinLoader(LoaderBlock b) {
        String key = b.pinKey();
        // Removing the key first makes this idempotent: a second call, or a call for a loader that
        // was never pinned, returns without touching the chunk.
        if (!activeChunkKeys.remove(key)) return;
        try {
            World world = Universe.get().getWorld(b.world);
            if (world == null) return;
            WorldChunk chunk = world.getChunkStore().getChunkComponent(ChunkUtil.indexChunk(b.cx(), b.cz()),
                    WorldChunk.getComponentType());
            if (chunk != null) {
                chunk.removeKeepLoaded();
                WorldHelper.unpinTicking(world, chunk.getIndex());
            }
        } catch (Exception ignored) { }
    }

    /** Give the player the loader block item (on the world thread of their current world).
     *  false, if the player is not found in any world. */
    boolean giveLoaderItem(UUID uuid) {
        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> ref = w.getEntityRef(uuid);
            if (ref != null && ref.isValid()) {
                w.execute(() -> {
                    try {
                        Store<EntityStore> es = w.getEntityStore().getStore();
                        if (es.getComponent(ref, Player.getComponentType()) != null) {
                            Player.giveItem(new ItemStack(LOADER_ITEM, 1), ref, es);
                        }
                    } catch (Exception ignored) { }
                });
                // Returns true as soon as the entity is found; the item itself is given later on
                // that world's thread, and a failure there is not reported back.
                return true;
            }
        }
        return false;
    }

    /** Find placed loader block by world + coordinates (or null). */
    @Nullable
    LoaderBlock findLoader(String world, int x, int y, int z) {
        synchronized (loaderBlocks) {
            for (LoaderBlock b : loaderBlocks) {
                if (b.x == x && b.y == y && b.z == z && Objects.equals(b.world, world)) {
                    return b;
                }
            }
        }
        return null;
    }

    /** May this player edit (toggle/break) this loader block: OPs or its owner. */
    boolean canEditLoader(LoaderBlock b, PlayerRef who) {
        // A null actor or UUID is denied before isOp is called, which would otherwise read the
        // UUID.
        if (who == null || who.getUuid() == null) return false;
        if (isOp(who)) return true;
        return who.getUuid().toString().equals(b.owner);
    }

    /** How many loader blocks the player already has placed (any world). */
    int countLoadersOf(String owner) {
        int n = 0;
        synchronized (loaderBlocks) {
            for (LoaderBlock b : loaderBlocks) {
                if (owner.equals(b.owner)) n++;
            }
        }
        return n;
    }

    /**
     * Chunk Loader block = a physical block you place (item LOADER_ITEM).
     * Behavior = toggle (per block):
     *   - OFF (default after placing)  -> chunk unloads normally as usual
     *   - ON  (click)                  -> chunk is kept loaded and ticking
     *   - break                        -> pin off, block removed, loader item back to player
     * Ownership: break/toggle belongs to the player who placed the loader (OPs always; max placed
     * loader blocks per player via config 'maxLoadersPerPlayer', OPs unlimited). Persistent.
     */
    static class LoaderBlock {
        String world;
        int x, y, z;
        /**
         * Compared as a string with the UUID's toString() in canEditLoader and countLoadersOf.
         */
        String owner;           // UUID as string
        String ownerName;
        boolean active;         // toggle: true = chunk permanently loaded
        /** Runtime flag (not persisted): was the loader block seen at its position at least once?
         *  Guards the cleanup from false positives while the BlockType asset is not yet known. */
        transient boolean confirmed;
        /** Runtime: consecutive mismatch checks at this block. Reset on a match. */
        transient int mismatches;

        /**
         * Chunk coordinates are block coordinates shifted right by 5, so one chunk spans 32
         * blocks; the arithmetic shift floors negatives, e.g. x=-1 gives cx=-1 and x=70 gives
         * cx=2.
         */
        int cx() { return x >> 5; }
        int cz() { return z >> 5; }
        /** Internal key "world:cx:cz:B:x:y:z" (":B:" separates loader pins from /cl chunks). */
        String pinKey() { return world + ":" + cx() + ":" + cz() + ":B:" + x + ":" + y + ":" + z; }
    }

    /**
     * Tick-test: armed via /cl test, stopped via '/cl test off' or when the chest is gone.
     * Adds 1 stone per minute; reads the chest position and validates the chest on the world
     * thread. Tick skipped while the chunk is unloaded or the chest is full.
     */
    private void tickTestChest() {
        String wn = testWorldName;
        if (wn == null) return;
        World world = Universe.get().getWorld(wn);
        if (world == null) return;
        // The coordinates are copied to locals before the hop to the world thread, so one tick
        // uses a consistent position even if /cl test changes the fields at the same time.
        int x = testX, y = testY, z = testZ;
        world.execute(() -> {
            try {
                long index = ChunkUtil.indexChunkFromBlock(x, z);
                // An unloaded chunk skips this tick without stopping the clock; only a missing
                // container at a loaded position sets testActive to false.
                if (WorldHelper.getChunkIfLoaded(world, index) == null) {
                    getLogger().atInfo().log("[FenmenexChunkLoader] test clock: chunk of chest [" + x + "," + y + "," + z + "] is NOT loaded - skipped");
                    return;
                }
                ItemContainerBlock icb = BlockModule.getComponent(
                        ItemContainerBlock.getComponentType(), world, x, y, z);
                if (icb == null) {
                    testActive = false; // chest gone/moved - cleanly stop the clock
                    getLogger().atInfo().log("[FenmenexChunkLoader] test clock stopped: no container at [" + x + "," + y + "," + z + "] any more");
                    return;
                }
                SimpleItemContainer ic = icb.getItemContainer();
                boolean hasSpace = false;
                // The free-slot scan happens before addItemStack, so a full chest logs "chest
                // full" instead of adding nothing without any message.
                for (short i = 0; i < ic.getCapacity(); i++) {
                    ItemStack st = ic.getItemStack(i);
                    if (st == null || st.isEmpty()) { hasSpace = true; break; }
                }
                if (!hasSpace) {
                    getLogger().atInfo().log("[FenmenexChunkLoader] test clock: chest full");
                    return;
                }
                ic.addItemStack(new ItemStack(TEST_ITEM, 1));
                getLogger().atInfo().log("[FenmenexChunkLoader] test clock: +1 " + TEST_ITEM + " at [" + x + "," + y + "," + z + "]");
            } catch (Exception ignored) { }
        });
    }

    /**
     * Load config from the plugin directory (JSON), then write it back. False if it could not be read.
     */
    boolean loadConfig() {
        File file = getConfigFile();
        // Both lists are cleared once the file has been read; if the file is missing they stay
        // empty, while maxLoadersPerPlayer keeps its current value.
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                ChunkLoaderConfig config = GSON.fromJson(reader, ChunkLoaderConfig.class);
                configChunks.clear();
                loaderBlocks.clear();
                // A trailing comma in a hand-edited list is read as a null entry, which is dropped.
                if (config != null && config.chunks != null) {
                    configChunks.addAll(config.chunks);
                    configChunks.removeIf(Objects::isNull);
                }
                if (config != null && config.loaderBlocks != null) {
                    loaderBlocks.addAll(config.loaderBlocks);
                    loaderBlocks.removeIf(Objects::isNull);
                }
                if (config != null && config.maxLoadersPerPlayer != null) {
                    maxLoadersPerPlayer = config.maxLoadersPerPlayer;
                }
            } catch (IOException | JsonParseException e) {
                // unreadable file or broken JSON: keep the current lists and leave the file as it is
                return false;
            }
        } else {
            configChunks.clear();
            loaderBlocks.clear();
        }

        // Writing back right after reading creates a missing file and fills in default fields,
        // such as maxLoadersPerPlayer and its comment, in an existing one.
        saveConfig();
        return true;
    }

    /** Write config back to disk (so /cl load/unload survives a restart). */
    synchronized void saveConfig() {
        File dir = new File("plugins/FenmenexChunkLoader");
        dir.mkdirs();
        try {
            ChunkLoaderConfig config = new ChunkLoaderConfig();
            synchronized (configChunks) {
                config.chunks = new ArrayList<>(configChunks);
            }
            synchronized (loaderBlocks) {
                config.loaderBlocks = new ArrayList<>(loaderBlocks);
            }
            config.maxLoadersPerPlayer = maxLoadersPerPlayer;
            // Atomic write: tmp + ATOMIC_MOVE so a crash/kill during the write can't
            // truncate config.json.
            Path target = new File(dir, "config.json").toPath();
            Path tmp = new File(dir, "config.json.tmp").toPath();
            // The tmp file is written in full first; the move only replaces config.json after that
            // write has succeeded.
            Files.write(tmp, GSON.toJson(config).getBytes());
            try {
                Files.move(tmp, target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // saving failed: in-memory state still works for this session
        }
    }

    private File getConfigFile() {
        File dir = new File("plugins/FenmenexChunkLoader");
        dir.mkdirs();
        return new File(dir, "config.json");
    }

    /** Config for ChunkLoader. */
    static class ChunkLoaderConfig {
        List<ChunkEntry> chunks = new ArrayList<>();
        /** Max placed Chunk Loader blocks per (non-OP) player (default 3). -1 = unlimited, 0 = none. */
        Integer maxLoadersPerPlayer = 3;
        /**
         * This field is serialized into config.json only as a hint for people editing the file; no
         * code reads it.
         */
        String _comment_maxLoadersPerPlayer = "Max Chunk Loader BLOCKS per (non-OP) player. -1 = unlimited, 0 = players can't place any.";
        /** All placed Chunk Loader blocks (persisted). */
        List<LoaderBlock> loaderBlocks = new ArrayList<>();
    }

    /** Chunk entry for the config (world + chunk coordinates). */
    static class ChunkEntry {
        String world;
        int x, z;

        ChunkEntry() {} // Gson

        ChunkEntry(String world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }

        /** Key for the set of pinned chunks - world:cx:cz. */
        String toKey() {
            return world + ":" + x + ":" + z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // equals and hashCode cover world, x and z, so contains() and remove() in /cl load and
            // /cl unload find an entry by its position alone.
            if (!(o instanceof ChunkEntry that)) return false;
            return x == that.x && z == that.z && Objects.equals(world, that.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, x, z);
        }
    }

    // ==================== Chunk Loader Block System ====================

    /** Placed a Chunk Loader item -> new block in loaderBlocks, chunk off by default (activated on click). */
    public static final class LoaderPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        private final FenmenexChunkLoader plugin;
        public LoaderPlaceSystem(FenmenexChunkLoader plugin) { super(PlaceBlockEvent.class); this.plugin = plugin; }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull PlaceBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                ItemStack inHand = event.getItemInHand();
                // Only placements of the loader item are tracked; other blocks go through without
                // any lookup.
                if (inHand == null || !LOADER_ITEM.equals(inHand.getItemId())) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = event.getTargetBlock();
                if (pos == null) return;
                PlayerRef actor = chunk.getComponent(index, PlayerRef.getComponentType());
                if (actor == null || actor.getUuid() == null) return;
                String ownerUuid = actor.getUuid().toString();
                // Limit: max placed loader blocks per player (OPs exempt, -1 = unlimited).
                if (!isOp(actor) && plugin.maxLoadersPerPlayer >= 0
                        && plugin.countLoadersOf(ownerUuid) >= plugin.maxLoadersPerPlayer) {
                    event.setCancelled(true); // block placing
                    try { actor.sendMessage(Message.raw("Chunk loader limit reached (" + plugin.maxLoadersPerPlayer + "). Remove one first.")); } catch (Exception ignored) { }
                    return;
                }
                LoaderBlock b = new LoaderBlock();
                b.world = world.getName();
                b.x = pos.x; b.y = pos.y; b.z = pos.z;
                b.owner = ownerUuid;
                b.ownerName = actor.getUsername();
                b.active = false; // off by default, click to activate
                // A new loader starts inactive, so placing one pins nothing until the owner clicks
                // it.
                plugin.loaderBlocks.add(b);
                plugin.saveConfig();
                try { actor.sendMessage(Message.raw("Chunk loader placed. Click it to keep this chunk loaded (green lamp = active).")); } catch (Exception ignored) { }
            } catch (Exception ignored) { }
        }
    }

    /** Clicked the loader block -> toggle chunk permanently loaded on/off. */
    public static final class LoaderUseSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        private final FenmenexChunkLoader plugin;
        public LoaderUseSystem(FenmenexChunkLoader plugin) { super(UseBlockEvent.Pre.class); this.plugin = plugin; }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull UseBlockEvent.Pre event) {
            try {
                Vector3i pos = event.getTargetBlock();
                if (pos == null) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                LoaderBlock b = plugin.findLoader(world.getName(), pos.x, pos.y, pos.z);
                // Only positions registered in loaderBlocks are handled, so clicks on every other
                // block pass through unchanged.
                if (b == null) return; // not a loader block
                PlayerRef actor = chunk.getComponent(index, PlayerRef.getComponentType());
                // Access: only the owner (and OPs). Other blocks are not touched.
                if (!plugin.canEditLoader(b, actor)) {
                    event.setCancelled(true); // block foreign toggle
                    if (actor != null) try { actor.sendMessage(Message.raw("This chunk loader belongs to " + (b.ownerName != null ? b.ownerName : "someone else") + ".")); } catch (Exception ignored) { }
                    return;
                }
                // Toggle: click = active (chunk stays loaded) / click again = off (chunk unloads normally).
                b.active = !b.active;
                if (b.active) {
                    // Pin right away for instant feedback; the maintain task keeps it pinned afterwards.
                    try {
                        long chunkIndex = ChunkUtil.indexChunk(b.cx(), b.cz());
                        WorldChunk wc = world.getChunkStore().getChunkComponent(chunkIndex,
                                WorldChunk.getComponentType());
                        String key = b.pinKey();
                        // If the chunk is not in memory here, the pin waits for the next maintain
                        // run, which resolves it asynchronously.
                        if (wc != null) {
                            if (!plugin.activeChunkKeys.contains(key)) {
                                wc.addKeepLoaded();
                                plugin.activeChunkKeys.add(key);
                            }
                            // keep alive: reset keep-alive and active timer.
                            wc.resetKeepAlive();
                            wc.resetActiveTimer();
                            WorldHelper.setTicking(world, wc.getReference(), true);
                        }
                    } catch (Exception ignored) { }
                    if (actor != null) try { actor.sendMessage(Message.raw("Chunk loader ACTIVE - chunk [" + b.cx() + ", " + b.cz() + "] now stays loaded.")); } catch (Exception ignored) { }
                } else {
                    plugin.unpinLoader(b); // chunk unloads normally again
                    if (actor != null) try { actor.sendMessage(Message.raw("Chunk loader off - this chunk unloads normally again.")); } catch (Exception ignored) { }
                }
                plugin.saveConfig();
            } catch (Exception ignored) { }
        }
    }

    /** Players who may not edit a loader block can't damage it either. */
    public static final class LoaderDamageSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        private final FenmenexChunkLoader plugin;
        public LoaderDamageSystem(FenmenexChunkLoader plugin) { super(DamageBlockEvent.class); this.plugin = plugin; }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull DamageBlockEvent event) {
            try {
                Vector3i pos = event.getTargetBlock();
                if (pos == null) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                LoaderBlock b = plugin.findLoader(world.getName(), pos.x, pos.y, pos.z);
                if (b == null) return; // not a loader block
                PlayerRef actor = chunk.getComponent(index, PlayerRef.getComponentType());
                // A null actor, such as damage with no player, fails canEditLoader, so the damage
                // is cancelled.
                if (!plugin.canEditLoader(b, actor)) event.setCancelled(true); // not the owner
            } catch (Exception ignored) { }
        }
    }

    /** Broke a Chunk Loader block -> chunk off + remove block + item back. */
    public static final class LoaderBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        private final FenmenexChunkLoader plugin;
        public LoaderBreakSystem(FenmenexChunkLoader plugin) { super(BreakBlockEvent.class); this.plugin = plugin; }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull BreakBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                Vector3i pos = event.getTargetBlock();
                if (pos == null) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                LoaderBlock b = plugin.findLoader(world.getName(), pos.x, pos.y, pos.z);
                if (b == null) return; // not a loader block
                PlayerRef actor = chunk.getComponent(index, PlayerRef.getComponentType());
                if (!plugin.canEditLoader(b, actor)) {
                    event.setCancelled(true); // keep the loader - you don't own it
                    if (actor != null) try { actor.sendMessage(Message.raw("This chunk loader belongs to " + (b.ownerName != null ? b.ownerName : "someone else") + ".")); } catch (Exception ignored) { }
                    return;
                }
                // Cancelling the break stops the normal drop; the block is then removed by hand
                // and exactly one item is handed back, so the loader cannot be duplicated.
                event.setCancelled(true); // we hand out the item ourselves, not the drop
                plugin.unpinLoader(b);
                // The entry is removed and saved before the block is cleared, so a failing
                // setBlock cannot leave the loader recorded.
                plugin.loaderBlocks.remove(b);
                plugin.saveConfig();
                // remove the block; guarded so a failing block-remove doesn't abort the rest.
                try { WorldHelper.setBlock(world, pos.x, pos.y, pos.z, "Empty", 0); } catch (Exception ignored) { }
                // item back into the breaking player's inventory
                Player player = chunk.getComponent(index, Player.getComponentType());
                // The item only goes back when the breaking entity has a Player component;
                // otherwise the loader is removed with nothing returned.
                if (player != null) {
                    try { Player.giveItem(new ItemStack(LOADER_ITEM, 1), chunk.getReferenceTo(index), store); }
                    catch (Exception ignored) { }
                }
                if (actor != null) try { actor.sendMessage(Message.raw("Chunk loader removed.")); } catch (Exception ignored) { }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Root command: /cl.
     * Manages force-loaded chunks: permanent, survive restarts.
     */
    public static class ChunkLoaderCommand extends CommandBase {
        private final FenmenexChunkLoader plugin;

        public ChunkLoaderCommand(FenmenexChunkLoader plugin) {
            super("cl", "Chunk loader - keep chunks permanently loaded");
            this.plugin = plugin;
            addSubCommand(new LoadCommand(plugin));
            addSubCommand(new UnloadCommand(plugin));
            addSubCommand(new ListCommand(plugin));
            addSubCommand(new StatusCommand(plugin));
            addSubCommand(new ReloadCommand(plugin));
            addSubCommand(new TestCommand(plugin));
            addSubCommand(new GiveCommand(plugin));
            addSubCommand(new BlocksCommand(plugin));
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("--- FenmenexChunkLoader v4.0.0 ---"));
            ctx.sendMessage(Message.raw("/cl load [radius] - Load chunk(s) permanently (radius 0-16)"));
            ctx.sendMessage(Message.raw("/cl unload - Release the chunk you're standing in"));
            ctx.sendMessage(Message.raw("/cl list - List all force-loaded chunks"));
            ctx.sendMessage(Message.raw("/cl status - Verify chunks are loaded and ticking"));
            ctx.sendMessage(Message.raw("/cl reload - Reload config from disk"));
            ctx.sendMessage(Message.raw("/cl test [off] - Mark nearby chest as tick-test (1 stone/min)"));
            ctx.sendMessage(Message.raw("/cl give [player] - Give a Chunk Loader block (place + click = chunk stays loaded)"));
            ctx.sendMessage(Message.raw("/cl blocks - List all placed Chunk Loader blocks"));
        }
    }

    /** /cl give - Gives a Chunk Loader block (place + click = chunk stays loaded). OP only. */
    public static class GiveCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;
        public GiveCommand(FenmenexChunkLoader plugin) {
            super("give", "Give yourself a Chunk Loader block");
            this.plugin = plugin;
            addUsageVariant(new GivePlayerCommand(plugin));
        }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }
            plugin.giveLoaderItem(player.getUuid()); // goes to your inventory
            ctx.sendMessage(Message.raw("Gave you 1 Chunk Loader block."));
        }
    }

    /** /cl give <player> - OP only. */
    public static class GivePlayerCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;
        private final RequiredArg<String> playerArg;
        public GivePlayerCommand(FenmenexChunkLoader plugin) {
            super("Give a Chunk Loader block to a player");
            this.plugin = plugin;
            playerArg = withRequiredArg("player", "Target player name", ArgTypes.STRING);
        }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }
            String targetName = playerArg.get(ctx);
            PlayerRef target = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
            if (target == null || target.getUuid() == null) {
                ctx.sendMessage(Message.raw("Player '" + targetName + "' not found (must be online)!")); return;
            }
            if (plugin.giveLoaderItem(target.getUuid())) {
                ctx.sendMessage(Message.raw("Gave 1 Chunk Loader block to " + target.getUsername() + "."));
                try { target.sendMessage(Message.raw("You received a Chunk Loader block!")); } catch (Exception ignored) { }
            } else ctx.sendMessage(Message.raw("Could not give the item (player entity not found)."));
        }
    }

    /** /cl blocks - List all placed Chunk Loader blocks (world, position, owner, active). OP only. */
    public static class BlocksCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;
        public BlocksCommand(FenmenexChunkLoader plugin) { super("blocks", "List all placed Chunk Loader blocks"); this.plugin = plugin; }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }
            synchronized (plugin.loaderBlocks) {
                if (plugin.loaderBlocks.isEmpty()) { ctx.sendMessage(Message.raw("No Chunk Loader blocks placed.")); return; }
                ctx.sendMessage(Message.raw("--- Chunk Loader blocks (" + plugin.loaderBlocks.size() + ") ---"));
                for (LoaderBlock b : plugin.loaderBlocks) {
                    ctx.sendMessage(Message.raw("  " + b.world + " [" + b.x + "," + b.y + "," + b.z + "] chunk [" + b.cx() + "," + b.cz()
                            + "] - " + (b.ownerName != null ? b.ownerName : b.owner) + (b.active ? " [ACTIVE]" : " [off]")));
                }
            }
        }
    }

    /** Adds the chunks within radius r around the player to the config; the maintain task pins them. */
    static void applyLoad(FenmenexChunkLoader plugin, CommandContext ctx, Store<EntityStore> store,
                          Ref<EntityStore> ref, World world, int radius) {
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) { ctx.sendMessage(Message.raw("Could not get player position.")); return; }
        Vector3d pos = tc.getPosition();
        // Math.floor before the cast keeps negative positions in the right chunk: x=-0.5 floors to
        // -1 and then gives chunk -1, where a plain cast would give 0 and chunk 0.
        int centerCX = (int) Math.floor(pos.x()) >> 5;
        int centerCZ = (int) Math.floor(pos.z()) >> 5;
        String worldName = world.getName();

        int added = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkEntry ce = new ChunkEntry(worldName, centerCX + dx, centerCZ + dz);
                // contains and add sit under one lock, so concurrent /cl load calls cannot add the
                // same chunk twice.
                synchronized (plugin.configChunks) {
                    if (!plugin.configChunks.contains(ce)) {
                        plugin.configChunks.add(ce);
                        added++;
                    }
                }
            }
        }
        plugin.saveConfig();

        // The total is the full square, (2r+1)^2, e.g. r=2 gives 25, counted whether or not the
        // chunks were already present.
        int total = (2 * radius + 1) * (2 * radius + 1);
        if (added == 0) {
            ctx.sendMessage(Message.raw("All " + total + " chunk(s) already force-loaded."));
        } else {
            ctx.sendMessage(Message.raw("Force-loaded " + added + " new chunk(s)"
                    + (radius > 0 ? " (radius " + radius + ", " + total + " total)" : "")
                    + ". Active within ~5 seconds."));
        }
    }

    /** /cl load [radius] - Permanently load the chunk you're standing in (optional radius). OP only. */
    public static class LoadCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;
        public LoadCommand(FenmenexChunkLoader plugin) {
            super("load", "Force-load the chunk you're standing in");
            this.plugin = plugin;
            addUsageVariant(new LoadRadiusCommand(plugin));
        }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }
            applyLoad(plugin, ctx, store, ref, world, 0);
        }
    }

    /** /cl load <radius> - Force-load a (2*radius+1)^2 chunk square around the player. OP only. */
    public static class LoadRadiusCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;
        private final RequiredArg<Integer> radiusArg;
        public LoadRadiusCommand(FenmenexChunkLoader plugin) {
            super("Force-load a square area of chunks around you");
            this.plugin = plugin;
            radiusArg = withRequiredArg("radius", "Radius in chunks (0-16)", ArgTypes.INTEGER);
        }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }
            int radius = radiusArg.get(ctx);
            if (radius < 0 || radius > 16) {
                ctx.sendMessage(Message.raw("Radius must be between 0 and 16.")); return;
            }
            applyLoad(plugin, ctx, store, ref, world, radius);
        }
    }

    /**
     * /cl unload - Release the chunk you're standing in. Removes it from the config and
     * releases its pin right away. OP only.
     */
    public static class UnloadCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;

        public UnloadCommand(FenmenexChunkLoader plugin) {
            super("unload", "Release the chunk you're standing in");
            this.plugin = plugin;
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef player,
                @Nonnull World world) {

            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }

            TransformComponent tc = store.getComponent(
                    ref,
                    TransformComponent.getComponentType()
            );
            if (tc == null) {
                ctx.sendMessage(Message.raw("Could not get player position."));
                return;
            }

            Vector3d pos = tc.getPosition();
            // Same floor-then-shift as applyLoad, so the key built here matches the entry /cl load
            // stored for this spot.
            int cx = (int) Math.floor(pos.x()) >> 5;
            int cz = (int) Math.floor(pos.z()) >> 5;
            String worldName = world.getName();

            ChunkEntry ce = new ChunkEntry(worldName, cx, cz);
            String key = ce.toKey();

            boolean wasPresent;
            synchronized (plugin.configChunks) {
                wasPresent = plugin.configChunks.remove(ce);
            }
            if (wasPresent) {
                // Release the pin immediately.
                if (plugin.activeChunkKeys.remove(key)) {
                    long index = ChunkUtil.indexChunk(cx, cz);
                    WorldChunk chunk = world.getChunkStore().getChunkComponent(
                            index,
                            WorldChunk.getComponentType()
                    );
                    if (chunk != null) {
                        chunk.removeKeepLoaded();
                        // Only remove our own ticking pin.
                        WorldHelper.unpinTicking(world, index);
                    }
                }
                plugin.saveConfig();
                ctx.sendMessage(Message.raw("Released chunk [" + cx + ", " + cz + "] in " + worldName + "."));
            } else {
                ctx.sendMessage(Message.raw("Chunk [" + cx + ", " + cz + "] is not force-loaded."));
            }
        }
    }

    /**
     * /cl list - List all force-loaded chunks.
     * OP only.
     */
    public static class ListCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;

        public ListCommand(FenmenexChunkLoader plugin) {
            super("list", "List all force-loaded chunks");
            this.plugin = plugin;
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef player,
                @Nonnull World world) {

            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }

            synchronized (plugin.configChunks) {
                if (plugin.configChunks.isEmpty()) {
                    ctx.sendMessage(Message.raw("No force-loaded chunks."));
                    return;
                }

                ctx.sendMessage(Message.raw("--- Force-loaded chunks ("
                        + plugin.configChunks.size() + ") ---"));
            Map<String, List<ChunkEntry>> byWorld = new LinkedHashMap<>();
                for (ChunkEntry ce : plugin.configChunks) {
                    byWorld.computeIfAbsent(ce.world, k -> new ArrayList<>()).add(ce);
                }

                for (Map.Entry<String, List<ChunkEntry>> e : byWorld.entrySet()) {
                    ctx.sendMessage(Message.raw("World: " + e.getKey()));
                    StringBuilder sb = new StringBuilder("  ");
                    int n = 0;
                    for (ChunkEntry ce : e.getValue()) {
                        if (n > 0) sb.append(", ");
                        sb.append("[").append(ce.x).append(",").append(ce.z).append("]");
                        n++;
                        // The output is split into lines of 8 chunks each so a long world list
                        // stays readable in chat.
                        if (n % 8 == 0) {
                            ctx.sendMessage(Message.raw(sb.toString()));
                            sb = new StringBuilder("  ");
                            n = 0;
                        }
                    }
                    if (n > 0) {
                        ctx.sendMessage(Message.raw(sb.toString()));
                    }
                }
            }
        }
    }

    /**
     * /cl status - Verify all chunks are loaded and ticking.
     * OP only.
     */
    public static class StatusCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;

        public StatusCommand(FenmenexChunkLoader plugin) {
            super("status", "Check if chunks are loaded and ticking");
            this.plugin = plugin;
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef player,
                @Nonnull World world) {

            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }

            synchronized (plugin.configChunks) {
                if (plugin.configChunks.isEmpty()) {
                    ctx.sendMessage(Message.raw("No force-loaded chunks configured."));
                    return;
                }

                int total = plugin.configChunks.size();
                int loaded = 0;
                int notLoaded = 0;

                List<String> notLoadedChunks = new ArrayList<>();
                List<String> notTicking = new ArrayList<>();
                List<String> worldNotFound = new ArrayList<>();

                for (ChunkEntry ce : plugin.configChunks) {
                    World w = Universe.get().getWorld(ce.world);
                    if (w == null) {
                        notLoaded++;
                        worldNotFound.add(ce.world + " [" + ce.x + "," + ce.z + "]");
                        continue;
                    }

                    long index = ChunkUtil.indexChunk(ce.x, ce.z);
                    WorldChunk chunk = w.getChunkStore().getChunkComponent(
                            index,
                            WorldChunk.getComponentType()
                    );

                    if (chunk == null) {
                        notLoaded++;
                        notLoadedChunks.add("[" + ce.x + "," + ce.z + "]");
                    } else if (!WorldHelper.isTicking(w, chunk.getReference())) {
                        loaded++;
                        notTicking.add("[" + ce.x + "," + ce.z + "]");
                    } else {
                        loaded++;
                    }
                }

                ctx.sendMessage(Message.raw("Total: " + total
                        + " | Loaded+Ticking: " + (loaded - notTicking.size())
                        + " | Loaded (no tick): " + notTicking.size()
                        + " | Not loaded: " + notLoaded));

                if (!worldNotFound.isEmpty()
                        || !notLoadedChunks.isEmpty()
                        || !notTicking.isEmpty()) {
                    if (!worldNotFound.isEmpty()) {
                        ctx.sendMessage(Message.raw("World not found: "
                                + String.join(", ", worldNotFound)));
                    }
                    if (!notLoadedChunks.isEmpty()) {
                        ctx.sendMessage(Message.raw("Not loaded: "
                                + String.join(", ", notLoadedChunks)));
                    }
                    if (!notTicking.isEmpty()) {
                        ctx.sendMessage(Message.raw("No tick: "
                                + String.join(", ", notTicking)));
                    }
                } else {
                    ctx.sendMessage(Message.raw("All chunks OK - loaded and ticking!"));
                }
            }
        }
    }

    /**
     * /cl reload - Reload config from disk.
     * OP only.
     * Useful after hand-edits in config.json.
     */
    public static class ReloadCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;

        public ReloadCommand(FenmenexChunkLoader plugin) {
            super("reload", "Reload config from disk");
            this.plugin = plugin;
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef player,
                @Nonnull World world) {

            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }
            // Pins are released before the reload so chunks removed from the file are no longer
            // held; the maintain task pins the remaining ones again within about 5 s.
            plugin.releaseAllChunks();
            if (!plugin.loadConfig()) {
                ctx.sendMessage(Message.raw("Could not read config.json, kept the current config."));
                return;
            }
            ctx.sendMessage(Message.raw("Reloaded config: "
                    + plugin.configChunks.size() + " chunk entries. Active within ~5 seconds."));
        }
    }

    /**
     * /cl test [off] - Mark a nearby chest as tick-test (1 stone per minute).
     * /cl test        - Find a chest within 2 blocks and arm the clock.
     * /cl test off    - Stop the clock.
     * OP only.
     */
    public static class TestCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;

        public TestCommand(FenmenexChunkLoader plugin) {
            super("test", "Mark nearby chest as tick-test clock");
            this.plugin = plugin;
            addUsageVariant(new TestOffCommand(plugin));
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef player,
                @Nonnull World world) {

            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }

            // A second /cl test while one is armed is refused, so the position cannot be moved
            // without first running '/cl test off'.
            if (plugin.testActive) {
                ctx.sendMessage(Message.raw("Test already active at ["
                        + plugin.testX + "," + plugin.testY + "," + plugin.testZ
                        + "]. Use '/cl test off' to stop."));
                return;
            }

            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                ctx.sendMessage(Message.raw("Could not get player position."));
                return;
            }

            // Find chest within a 5x5x5 area.
            Vector3d pos = tc.getPosition();
            int px = (int) Math.floor(pos.x());
            int py = (int) Math.floor(pos.y());
            int pz = (int) Math.floor(pos.z());

            // A 5x5x5 cube around the player's block (offsets -2 to 2) is scanned, and the first
            // container found wins.
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        int x = px + dx, y = py + dy, z = pz + dz;
                        try {
                            ItemContainerBlock icb = BlockModule.getComponent(
                                    ItemContainerBlock.getComponentType(),
                                    world, x, y, z);
                            if (icb != null) {
                                plugin.testWorldName = world.getName();
                                plugin.testX = x;
                                plugin.testY = y;
                                plugin.testZ = z;
                                plugin.testActive = true;
                                ctx.sendMessage(Message.raw("Test chest set at ["
                                        + x + "," + y + "," + z + "]. Adding 1 "
                                        + TEST_ITEM + " every 60 seconds."));
                                ctx.sendMessage(Message.raw("Use '/cl test off' to stop."));
                                return;
                            }
                        } catch (Exception ignored) { }
                    }
                }
            }

            ctx.sendMessage(Message.raw("No chest found nearby! Place a chest and stand next to it."));
        }
    }

    /** /cl test off - Stop the tick-test clock. OP only. */
    public static class TestOffCommand extends AbstractPlayerCommand {
        private final FenmenexChunkLoader plugin;
        private final RequiredArg<String> modeArg;

        public TestOffCommand(FenmenexChunkLoader plugin) {
            super("Stop the tick-test clock");
            this.plugin = plugin;
            this.modeArg = withRequiredArg("off", "Type 'off' to stop the test", ArgTypes.STRING);
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef player,
                @Nonnull World world) {

            if (!isOp(player)) { ctx.sendMessage(Message.raw(NO_PERM)); return; }

            String arg = modeArg.get(ctx);
            // The required argument takes any string; only "off", in any case, stops the clock.
            if (!"off".equalsIgnoreCase(arg)) {
                ctx.sendMessage(Message.raw("Unknown argument '" + arg
                        + "'. Use '/cl test off' to stop the test."));
                return;
            }
            if (plugin.testActive) {
                plugin.testActive = false;
                ctx.sendMessage(Message.raw("Test chest stopped."));
            } else {
                ctx.sendMessage(Message.raw("No test chest active."));
            }
        }
    }

    /**
     * Checks if the player has the permission "*" (via PermissionsModule).
     */
    private static boolean isOp(PlayerRef sender) {
        // An OP is anyone holding the "*" permission; every OP-only command and the loader
        // ownership bypass depend on this single check.
        return PermissionsModule.get().hasPermission(sender.getUuid(), "*");
    }
}
