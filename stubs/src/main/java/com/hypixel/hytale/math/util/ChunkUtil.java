// Stand-in for the Hytale server (stubs/): chunk indexes; a chunk is 32 blocks wide.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() { }

    /** Packs chunk x (high 32 bits) and chunk z (low 32 bits) into one long. */
    public static long indexChunk(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public static long indexChunkFromBlock(int blockX, int blockZ) { return indexChunk(blockX >> 5, blockZ >> 5); }
}
