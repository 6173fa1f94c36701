// Stand-in for the Hytale server (stubs/): a player damages a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class DamageBlockEvent extends BlockEvent {
    public DamageBlockEvent(Vector3i targetBlock) { super(targetBlock); }
}
