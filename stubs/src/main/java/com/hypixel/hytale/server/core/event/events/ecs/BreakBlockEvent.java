// Stand-in for the Hytale server (stubs/): a player breaks a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class BreakBlockEvent extends BlockEvent {
    public BreakBlockEvent(Vector3i targetBlock) { super(targetBlock); }
}
