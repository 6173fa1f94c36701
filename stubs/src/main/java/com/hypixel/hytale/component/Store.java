// Stand-in for the Hytale server (stubs/): the components of each entity (or chunk) of one store.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> entities = new ConcurrentHashMap<>();

    public Store(ECS_TYPE externalData) { this.externalData = externalData; }

    /** The EntityStore or ChunkStore this store belongs to. */
    public ECS_TYPE getExternalData() { return externalData; }

    public Ref<ECS_TYPE> addEntity() {
        Ref<ECS_TYPE> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        entities.get(ref).put(type, component);
    }

    public void removeEntity(Ref<ECS_TYPE> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }
}
