// Stand-in for the Hytale server (stubs/): what the block events share: the target block and cancelling.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public abstract class BlockEvent {
    private final Vector3i targetBlock;
    private volatile boolean cancelled;

    protected BlockEvent(Vector3i targetBlock) { this.targetBlock = targetBlock; }

    public Vector3i getTargetBlock() { return targetBlock; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
