// Stand-in for the Hytale server (stubs/): a loaded chunk: keep-loaded count, idle timers, ticking flag.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class WorldChunk {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>();
    private final long index;
    private final Ref<ChunkStore> reference;
    private int keepLoaded;
    private volatile boolean ticking;
    private volatile long keepAliveSince = System.currentTimeMillis();
    private volatile long activeSince = keepAliveSince;

    public WorldChunk(long index, Ref<ChunkStore> reference) {
        this.index = index;
        this.reference = reference;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() { return TYPE; }

    public long getIndex() { return index; }

    public Ref<ChunkStore> getReference() { return reference; }

    public synchronized void addKeepLoaded() { keepLoaded++; }

    public synchronized void removeKeepLoaded() { if (keepLoaded > 0) keepLoaded--; }

    public synchronized int getKeepLoaded() { return keepLoaded; }

    public void resetKeepAlive() { keepAliveSince = System.currentTimeMillis(); }

    public void resetActiveTimer() { activeSince = System.currentTimeMillis(); }

    public boolean isTicking() { return ticking; }

    public void setTicking(boolean ticking) { this.ticking = ticking; }
}
