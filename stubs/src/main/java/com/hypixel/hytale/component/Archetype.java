// Stand-in for the Hytale server (stubs/): an archetype as a query; the empty one matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {
    public static <ECS_TYPE> Archetype<ECS_TYPE> empty() { return new Archetype<>(); }
}
