// Stand-in for the Hytale server (stubs/): a system the host hands each event of its class to.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public abstract class EntityEventSystem<ECS_TYPE, EVENT> {
    private final Class<EVENT> eventType;

    protected EntityEventSystem(Class<EVENT> eventType) { this.eventType = eventType; }

    public Class<EVENT> getEventType() { return eventType; }

    public abstract Query<ECS_TYPE> getQuery();

    public abstract Set<Dependency<ECS_TYPE>> getDependencies();

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> buffer, EVENT event);
}
