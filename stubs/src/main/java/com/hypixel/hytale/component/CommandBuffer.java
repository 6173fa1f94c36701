// Stand-in for the Hytale server (stubs/): the buffer an event system is handed; the plugin queues nothing.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS_TYPE> {
}
