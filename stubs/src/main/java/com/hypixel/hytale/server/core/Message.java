// Stand-in for the Hytale server (stubs/): a chat message.
package com.hypixel.hytale.server.core;

public final class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    @Override
    public String toString() { return text; }
}
