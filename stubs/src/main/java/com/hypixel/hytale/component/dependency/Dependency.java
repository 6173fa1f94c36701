// Stand-in for the Hytale server (stubs/): an ordering constraint of a system.
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS_TYPE> {
}
