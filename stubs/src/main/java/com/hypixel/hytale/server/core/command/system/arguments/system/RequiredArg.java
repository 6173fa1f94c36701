// Stand-in for the Hytale server (stubs/): a required argument of a command.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class RequiredArg<T> {
    private final String name;
    private final Function<String, T> type;

    public RequiredArg(String name, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    /** Parses a typed word; throws where the type can't read it. */
    public T parse(String word) { return type.apply(word); }

    public T get(CommandContext ctx) { return ctx.get(this); }
}
