// Stand-in for the Hytale server (stubs/): a command with sub-commands and usage variants.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class CommandBase {
    private final String name;
    private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();
    private final List<CommandBase> forms = new ArrayList<>(List.of(this));
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected CommandBase(String name, String description) { this.name = name; }

    /** A usage variant: no name of its own. */
    protected CommandBase(String description) { this(null, description); }

    public String getName() { return name; }

    public void addSubCommand(CommandBase command) { subCommands.put(command.name.toLowerCase(), command); }

    public void addUsageVariant(CommandBase variant) { forms.add(variant); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void executeSync(CommandContext ctx);

    /** The host's dispatch: the sub-command the first word names, else the form whose count of
     *  required arguments matches the words; a word that doesn't parse, or no such form, gets the usage. */
    public void dispatch(CommandContext ctx, List<String> words) {
        if (!words.isEmpty() && subCommands.containsKey(words.get(0).toLowerCase())) {
            subCommands.get(words.get(0).toLowerCase()).dispatch(ctx, words.subList(1, words.size()));
            return;
        }
        StringBuilder usage = new StringBuilder();
        for (CommandBase form : forms) {
            usage.append(usage.length() == 0 ? "" : " | ").append(name);
            form.requiredArgs.forEach(arg -> usage.append(" <").append(arg.getName()).append(">"));
            if (form.requiredArgs.size() != words.size()) continue;
            try {
                for (int i = 0; i < words.size(); i++) ctx.set(form.requiredArgs.get(i), form.requiredArgs.get(i).parse(words.get(i)));
            } catch (RuntimeException e) {
                ctx.sendMessage(Message.raw("Invalid argument: " + String.join(" ", words)));
                return;
            }
            form.executeSync(ctx);
            return;
        }
        subCommands.keySet().forEach(sub -> usage.append(" | ").append(name).append(" ").append(sub));
        ctx.sendMessage(Message.raw("Usage: " + usage));
    }
}
