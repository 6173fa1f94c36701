// Stand-in for the Hytale server (stubs/): the console that does the host's part. It loads the plugin
// that manifest.json names (setup, then start), has world "default", and lets a person act as players,
// one line at a time (see README.md); "stop" or the end of input calls shutdown. The world's blocks are
// saved in universe/ at the stop and read back at the next start, as a server saves its world.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class PluginHost {
    private static final Path SAVED_BLOCKS = Path.of("universe/worlds/default/blocks.txt");
    private final World world = new World("default");
    private final JavaPlugin plugin;

    public PluginHost() throws Exception {
        Universe.get().getWorlds().clear();
        Universe.get().getWorlds().put(world.getName(), world);
        if (Files.exists(SAVED_BLOCKS)) {
            for (String saved : Files.readAllLines(SAVED_BLOCKS)) {
                String[] p = saved.split(" ");
                world.setBlock(integer(p[0]), integer(p[1]), integer(p[2]), p[3], 0);
            }
        }
        JsonObject manifest;
        try (Reader in = new InputStreamReader(PluginHost.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        System.out.println("Loading " + manifest.get("Name").getAsString() + " " + manifest.get("Version").getAsString());
        plugin.setup();
        plugin.start();
    }

    public static void main(String[] args) throws Exception {
        PluginHost host = new PluginHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && host.handle(line); line = in.readLine()) { }
        host.stop();
    }

    /** Runs one console line and waits for what it queued on the world thread; false after "stop". */
    public boolean handle(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "stop" -> { return false; }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "tp" -> onWorld(() -> moveTo(player(w[1]), new Vector3d(num(w[2]), num(w[3]), num(w[4]))));
                case "setblock" -> onWorld(() -> world.setBlock(integer(w[1]), integer(w[2]), integer(w[3]), w[4], 0));
                case "inv" -> onWorld(() -> System.out.println(w.length == 2
                        ? component(player(w[1]), Player.getComponentType()).getInventory()
                        : containerAt(integer(w[1]), integer(w[2]), integer(w[3]))));
                case "chunks" -> onWorld(this::printChunks);
                case "unloadidle" -> onWorld(this::unloadIdle);
                default -> act(w);
            }
        } catch (RuntimeException e) {
            System.out.println("Not understood: " + line + " (" + e.getMessage() + ")");
        }
        world.sync();
        return true;
    }

    public void stop() throws IOException {
        plugin.shutdown();
        world.stop();
        List<String> saved = new ArrayList<>();
        world.getBlocks().forEach((pos, index) -> saved.add(pos.x + " " + pos.y + " " + pos.z + " "
                + BlockType.getAssetMap().getAsset(index).getId()));
        Files.createDirectories(SAVED_BLOCKS.getParent());
        Files.write(SAVED_BLOCKS, saved);
    }

    private void join(String name, boolean op) {
        UUID uuid = UUID.nameUUIDFromBytes(("Player:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
        PermissionsModule.get().setPermission(uuid, "*", op);
        // Every join, first or repeated, moves the player to the fixed point 0.5 64 0.5 and loads
        // that chunk, whereas the server places players at the world's spawn point.
        onWorld(() -> {
            Ref<EntityStore> ref = world.getEntityRef(uuid);
            if (ref == null) {
                Store<EntityStore> store = world.getEntityStore().getStore();
                ref = store.addEntity();
                store.putComponent(ref, PlayerRef.getComponentType(), new PlayerRef(uuid, name, ref));
                store.putComponent(ref, Player.getComponentType(), new Player());
                store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d()));
                world.getPlayers().put(uuid, ref);
            }
            moveTo(ref, new Vector3d(0.5, 64, 0.5));
            System.out.println(name + " joined " + world.getName() + (op ? " as operator" : ""));
        });
    }

    /** NAME /command ..., or NAME place X Y Z ID, NAME use|damage|break X Y Z. */
    private void act(String[] w) {
        Ref<EntityStore> ref = player(w[0]);
        PlayerRef player = component(ref, PlayerRef.getComponentType());
        if (w[1].startsWith("/")) {
            CommandBase command = plugin.getCommandRegistry().commands.get(w[1].substring(1).toLowerCase());
            if (command == null) player.sendMessage(Message.raw("Unknown command: " + w[1]));
            else command.dispatch(new CommandContext(player), Arrays.asList(w).subList(2, w.length));
            return;
        }
        Vector3i pos = new Vector3i(integer(w[2]), integer(w[3]), integer(w[4]));
        BlockEvent event = switch (w[1]) {
            case "place" -> {
                if (BlockType.getAssetMap().getIndex(w[5]) < 0) throw new IllegalArgumentException("unknown block " + w[5]);
                // The item in hand is a new stack of one built from the typed id, not a stack
                // taken from the player's inventory as in the server's event.
                yield new PlaceBlockEvent(new ItemStack(w[5], 1), pos);
            }
            case "use" -> new UseBlockEvent.Pre(pos);
            case "damage" -> new DamageBlockEvent(pos);
            case "break" -> new BreakBlockEvent(pos);
            default -> throw new IllegalArgumentException("unknown action " + w[1]);
        };
        onWorld(() -> fire(ref, event, w[1]));
    }

    /** Hands the event to each system of its class, then applies it unless cancelled. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fire(Ref<EntityStore> ref, BlockEvent event, String action) {
        Store<EntityStore> store = ref.getStore();
        Vector3i pos = event.getTargetBlock();
        String targetId = BlockType.getAssetMap().getAsset(world.getBlock(pos.x, pos.y, pos.z)).getId();
        for (EntityEventSystem<EntityStore, ?> system : plugin.getEntityStoreRegistry().systems) {
            // Each matching system gets a fresh CommandBuffer that is dropped once the system
            // returns, so nothing a system queues on it is ever applied, unlike the server, which
            // applies queued buffer changes after its systems run.
            if (system.getEventType() == event.getClass()) {
                ((EntityEventSystem) system).handle(0, new ArchetypeChunk<>(List.of(ref)), store, new CommandBuffer<>(), event);
            }
        }
        if (event.isCancelled()) {
            System.out.println(action + " at " + pos.x + " " + pos.y + " " + pos.z + " cancelled");
        } else if (event instanceof PlaceBlockEvent place) {
            world.setBlock(pos.x, pos.y, pos.z, place.getItemInHand().getItemId(), 0);
            component(ref, Player.getComponentType()).getInventory().removeOne(place.getItemInHand().getItemId());
        } else if (event instanceof BreakBlockEvent) {
            world.setBlock(pos.x, pos.y, pos.z, "Empty", 0);
            if (!targetId.equals("Empty")) Player.giveItem(new ItemStack(targetId, 1), ref, store);
        }
    }

    private void moveTo(Ref<EntityStore> ref, Vector3d to) {
        component(ref, TransformComponent.getComponentType()).getPosition().set(to);
        world.getChunkStore().loadChunk(chunkOf(to));
    }

    private void printChunks() {
        world.getChunkStore().getLoadedChunks().stream().sorted(Comparator.comparingInt((WorldChunk c) -> (int) (c.getIndex() >> 32)).thenComparingInt(c -> (int) c.getIndex()))
                .forEach(c -> System.out.println(world.getName() + " [" + (int) (c.getIndex() >> 32) + ", " + (int) c.getIndex()
                        + "] keepLoaded=" + c.getKeepLoaded() + " ticking=" + c.isTicking()));
    }

    /** Unloads each chunk that is not kept loaded and has no player in it. */
    private void unloadIdle() {
        // Chunks leave memory only when this console command asks, and the idle timers in
        // WorldChunk play no part, whereas the server unloads idle chunks on its own.
        Set<Long> occupied = new HashSet<>();
        world.getPlayers().values().forEach(ref -> occupied.add(chunkOf(component(ref, TransformComponent.getComponentType()).getPosition())));
        int unloaded = 0;
        for (WorldChunk chunk : world.getChunkStore().getLoadedChunks()) {
            if (chunk.getKeepLoaded() == 0 && !occupied.contains(chunk.getIndex())) {
                world.getChunkStore().unloadChunk(chunk.getIndex());
                unloaded++;
            }
        }
        System.out.println("Unloaded " + unloaded + " chunk(s)");
    }

    private Object containerAt(int x, int y, int z) {
        ItemContainerBlock container = world.getContainer(x, y, z);
        return container == null ? "No container at " + x + " " + y + " " + z : container.getItemContainer();
    }

    private Ref<EntityStore> player(String name) {
        PlayerRef player = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (player == null) throw new IllegalArgumentException(name + " has not joined");
        return player.getReference();
    }

    private static <T> T component(Ref<EntityStore> ref, ComponentType<EntityStore, T> type) {
        return ref.getStore().getComponent(ref, type);
    }

    private static long chunkOf(Vector3d pos) {
        return ChunkUtil.indexChunkFromBlock((int) Math.floor(pos.x), (int) Math.floor(pos.z));
    }

    private void onWorld(Runnable task) { CompletableFuture.runAsync(task, world).join(); }

    private static double num(String word) { return Double.parseDouble(word); }

    private static int integer(String word) { return Integer.parseInt(word); }
}
