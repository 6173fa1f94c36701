// Stand-in for the Hytale server (stubs/): a player uses (clicks) a block; Pre is fired before the use.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class UseBlockEvent {
    public static class Pre extends BlockEvent {
        public Pre(Vector3i targetBlock) { super(targetBlock); }
    }
}
