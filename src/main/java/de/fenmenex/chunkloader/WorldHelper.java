package de.fenmenex.chunkloader;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * World helper of FenmenexChunkLoader: the ticking pin of a chunk (set, release, read) and plain
 * block and chunk access.
 */
final class WorldHelper {

    /** Chunks this plugin set ticking, as "world:chunkIndex"; readied by installTickingPin. */
    private static volatile Set<String> tickingPins;

    private WorldHelper() { }

    /** Readies the record of the chunks this plugin sets ticking (setup calls it once). */
    static void installTickingPin(JavaPlugin plugin) {
        // A fresh set on each call, so pins recorded before a second install are forgotten and
        // unpinTicking will no longer clear them.
        tickingPins = ConcurrentHashMap.newKeySet();
        plugin.getLogger().atInfo().log("[FenmenexChunkLoader] ticking pin installed");
    }

    /** Sets the chunk's ticking flag and keeps (or drops) the record of it as this plugin's pin. */
    static void setTicking(World world, Ref<ChunkStore> chunkRef, boolean on) {
        // installTickingPin must run first. Until then tickingPins is null and this throws
        // NullPointerException.
        WorldChunk chunk = chunkRef.getStore().getComponent(chunkRef, WorldChunk.getComponentType());
        // A ref with no WorldChunk component changes nothing and records nothing.
        if (chunk == null) return;
        chunk.setTicking(on);
        // This gives a key like "default:0" for index 0 in world default. unpinTicking must build
        // the same form.
        String key = world.getName() + ":" + chunk.getIndex();
        if (on) tickingPins.add(key); else tickingPins.remove(key);
    }

    /** Clears ticking only where this plugin pinned it, and forgets the pin. */
    static void unpinTicking(World world, long chunkIndex) {
        // Ticking that something other than this plugin set stays on. The record is dropped even
        // when the chunk is not loaded.
        if (!tickingPins.remove(world.getName() + ":" + chunkIndex)) return;
        WorldChunk chunk = getChunkIfLoaded(world, chunkIndex);
        if (chunk != null) chunk.setTicking(false);
    }

    static boolean isTicking(World world, Ref<ChunkStore> chunkRef) {
        WorldChunk chunk = chunkRef.getStore().getComponent(chunkRef, WorldChunk.getComponentType());
        return chunk != null && chunk.isTicking();
    }

    /** Block type index at the position (0 = Empty). */
    static int getBlock(World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    /** Sets the block by id ("Empty" removes it). */
    static void setBlock(World world, int x, int y, int z, String id, int settings) {
        world.setBlock(x, y, z, id, settings);
    }

    /** The loaded chunk, or null; never loads. */
    @Nullable
    static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkStore().getChunkComponent(chunkIndex, WorldChunk.getComponentType());
    }
}
