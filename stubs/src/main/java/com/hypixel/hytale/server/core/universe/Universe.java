// Stand-in for the Hytale server (stubs/): the worlds and the players in them.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() { return INSTANCE; }

    public World getWorld(String name) { return worlds.get(name); }

    /** Name to world; the host adds and removes worlds here. */
    public Map<String, World> getWorlds() { return worlds; }

    /** The online player of that name (the one matching there is: exact, ignoring case), or null. */
    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (World world : worlds.values()) {
            for (Ref<EntityStore> ref : world.getPlayers().values()) {
                PlayerRef player = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
                if (player != null && player.getUsername().equalsIgnoreCase(name)) return player;
            }
        }
        return null;
    }
}
