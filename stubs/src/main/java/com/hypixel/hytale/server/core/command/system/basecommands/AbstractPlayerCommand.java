// Stand-in for the Hytale server (stubs/): a command typed by a player, run on that player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends CommandBase {
    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    protected AbstractPlayerCommand(String description) { super(description); }

    @Override
    protected final void executeSync(CommandContext ctx) {
        PlayerRef player = ctx.getSender();
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        world.execute(() -> execute(ctx, store, ref, player, world));
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);
}
