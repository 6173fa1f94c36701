// Stand-in for the Hytale server (stubs/): "run after the others"; the host runs systems in registration order.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<ECS_TYPE> implements Dependency<ECS_TYPE> {
    public static <ECS_TYPE> Set<Dependency<ECS_TYPE>> lastSet() { return Set.of(new RootDependency<>()); }
}
