// Stand-in for the Hytale server (stubs/): argument types, each parsing one word.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    public static final Function<String, String> STRING = word -> word;
    public static final Function<String, Integer> INTEGER = Integer::valueOf;

    private ArgTypes() { }
}
