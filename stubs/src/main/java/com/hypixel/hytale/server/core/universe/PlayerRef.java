// Stand-in for the Hytale server (stubs/): an online player; messages to them print as "[NAME] text".
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public Ref<EntityStore> getReference() { return reference; }

    /**
     * Prints to standard output, whereas the server sends the message to the player's client.
     */
    public void sendMessage(Message message) { System.out.println("[" + username + "] " + message); }
}
