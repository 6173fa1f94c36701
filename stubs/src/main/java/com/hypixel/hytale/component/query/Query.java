// Stand-in for the Hytale server (stubs/): which entities a system is for.
package com.hypixel.hytale.component.query;

public interface Query<ECS_TYPE> {
}
