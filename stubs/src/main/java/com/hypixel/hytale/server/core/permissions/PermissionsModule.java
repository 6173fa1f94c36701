// Stand-in for the Hytale server (stubs/): the permissions each player holds ("*" for operators).
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return INSTANCE; }

    public boolean hasPermission(UUID uuid, String permission) {
        return permissions.getOrDefault(uuid, Set.of()).contains(permission);
    }

    public void setPermission(UUID uuid, String permission, boolean granted) {
        Set<String> held = permissions.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet());
        if (granted) held.add(permission); else held.remove(permission);
    }
}
