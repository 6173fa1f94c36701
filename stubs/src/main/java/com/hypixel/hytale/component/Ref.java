// Stand-in for the Hytale server (stubs/): a reference to an entity or chunk in its Store.
package com.hypixel.hytale.component;

public class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store) { this.store = store; }

    public Store<ECS_TYPE> getStore() { return store; }

    /** false once its entity or chunk is removed. */
    public boolean isValid() { return valid; }

    void invalidate() { valid = false; }
}
