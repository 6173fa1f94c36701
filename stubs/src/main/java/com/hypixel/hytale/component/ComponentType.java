// Stand-in for the Hytale server (stubs/): a component type, the key of a component in a Store.
package com.hypixel.hytale.component;

public final class ComponentType<ECS_TYPE, T> {
}
