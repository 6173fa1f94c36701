// Stand-in for the Hytale server (stubs/): one typed command: who typed it and its parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

public class CommandContext {
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, Object> arguments = new HashMap<>();

    public CommandContext(PlayerRef sender) { this.sender = sender; }

    public PlayerRef getSender() { return sender; }

    public void sendMessage(Message message) { sender.sendMessage(message); }

    public void set(RequiredArg<?> argument, Object value) { arguments.put(argument, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> argument) { return (T) arguments.get(argument); }
}
