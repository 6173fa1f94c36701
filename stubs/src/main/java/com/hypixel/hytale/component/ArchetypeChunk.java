// Stand-in for the Hytale server (stubs/): the entities an event system is handed, by index.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS_TYPE> {
    private final List<Ref<ECS_TYPE>> refs;

    public ArchetypeChunk(List<Ref<ECS_TYPE>> refs) { this.refs = refs; }

    public <T> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        Ref<ECS_TYPE> ref = refs.get(index);
        return ref.getStore().getComponent(ref, type);
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) { return refs.get(index); }
}
