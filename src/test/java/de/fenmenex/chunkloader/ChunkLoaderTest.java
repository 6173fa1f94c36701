/*
 * Drives the chunk-loader plugin end to end through a PluginHost by typing console lines (joins,
 * /cl commands, placing, using, damaging and breaking blocks, waits), then checks what was
 * printed, the saved config.json and the state of the default world's chunks and blocks. Before
 * each test, start deletes the config and the world's blocks.txt and redirects System.out into a
 * buffer, and only then creates the host, so the plugin writes a fresh default config. stop shuts
 * the host down and restores the console. editConfig changes the file on disk; the tests follow it
 * with /cl reload before the plugin acts on the change.
 */
package de.fenmenex.chunkloader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.plugin.PluginHost;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin as the stand-in server loads it from its manifest, driven by console lines. */
class ChunkLoaderTest {
    /**
     * A relative path, so it resolves against the working directory that the host and plugin also
     * use.
     */
    private static final Path CONFIG = Path.of("plugins/FenmenexChunkLoader/config.json");
    private static final String LOADER = "Fenmenex_Chunk_Loader";
    /**
     * Collects everything printed; run clears it first so each call returns only the output of its
     * own lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real console, kept so stop can put it back after the redirect in start.
     */
    private final PrintStream console = System.out;
    private PluginHost host;

    @BeforeEach
    void start() throws Exception {
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(Path.of("universe/worlds/default/blocks.txt"));
        // Redirecting before the host is created means start-up output is captured as well.
        System.setOut(new PrintStream(out, true));
        host = new PluginHost();
    }

    @AfterEach
    void stop() throws IOException {
        // Stops whichever host is current, so a test that replaces host with a new one has that
        // new one stopped here.
        host.stop();
        System.setOut(console);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) throws InterruptedException {
        out.reset();
        // Lines are handled one after another in the given order, so a later line sees the effects
        // of the earlier ones.
        for (String line : lines) host.handle(line);
        return out.toString();
    }

    private static void assertPrinted(String printed, String... expected) {
        // Each expected piece only has to appear somewhere in the output; order is not checked.
        // The failure message includes the whole output.
        for (String line : expected) assertTrue(printed.contains(line), "missing '" + line + "' in:\n" + printed);
    }

    private static JsonObject config() throws IOException {
        // Reads the file each time, so it shows what the plugin last saved rather than a cached
        // copy.
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    /** A hand edit of config.json. */
    private static void editConfig(Consumer<JsonObject> edit) throws IOException {
        JsonObject config = config();
        edit.accept(config);
        // Writes the whole object back, so keys the edit did not touch (comment keys included)
        // stay in the file.
        Files.writeString(CONFIG, config.toString());
    }

    private static World world() {
        return Universe.get().getWorld("default");
    }

    /** Al (operator) gives Bo (player) a loader, Bo places it at 40 64 40 (chunk [1, 1]) and stands there. */
    private void boPlacesLoader() throws InterruptedException {
        // Bo stands one block above the loader, at y 65.
        run("join Al op", "join Bo", "Al /cl give Bo", "Bo place 40 64 40 " + LOADER, "tp Bo 40 65 40");
    }

    @Test
    void startWritesDefaultConfigAndShutdownReleasesEveryPin() throws Exception {
        // On a fresh start the plugin writes the default limit of 3 together with its explanatory
        // key.
        assertEquals(3, config().get("maxLoadersPerPlayer").getAsInt());
        assertTrue(config().has("_comment_maxLoadersPerPlayer"));
        run("join Al op", "Al /cl load", "wait 4");
        assertPrinted(run("chunks"), "default [0, 0] keepLoaded=1 ticking=true");
        // The chunk component is fetched before shutdown so its flags can still be read after the
        // host stops.
        WorldChunk chunk = world().getChunkStore().getChunkComponent(0L, WorldChunk.getComponentType());
        host.stop();
        assertEquals(0, chunk.getKeepLoaded());
        assertFalse(chunk.isTicking());
    }

    @Test
    void helpListsTheCommands() throws Exception {
        assertPrinted(run("join Al op", "Al /cl"), "[Al] --- FenmenexChunkLoader v4.0.0 ---",
                "[Al] /cl load [radius]", "[Al] /cl blocks - List all placed Chunk Loader blocks");
    }

    @Test
    void loadPinsTheSquareAroundTheOperator() throws Exception {
        run("join Al op", "join Bo");
        // A non-operator gets only the refusal, and nothing is pinned.
        assertPrinted(run("Bo /cl load 1"), "[Bo] Only operators can use this command!");
        run("Al /cl load 1", "wait 4");
        String chunks = run("chunks");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                assertPrinted(chunks, "default [" + x + ", " + z + "] keepLoaded=1 ticking=true");
            }
        }
        assertEquals(9, config().getAsJsonArray("chunks").size());
    }

    @Test
    void radiusMustBeFrom0To16() throws Exception {
        run("join Al op");
        assertPrinted(run("Al /cl load 17", "Al /cl load -1"), "Radius must be between 0 and 16.");
        assertEquals(0, config().getAsJsonArray("chunks").size());
        // Radius 16 gives a square (2·16+1)² = 33² = 1089 chunks. The following radius 0 adds
        // nothing, because [0, 0] is already in that square.
        assertPrinted(run("Al /cl load 16"), "Force-loaded 1089 new chunk(s) (radius 16, 1089 total)");
        assertPrinted(run("Al /cl load 0"), "All 1 chunk(s) already force-loaded.");
    }

    @Test
    void negativePositionsFloorIntoTheirChunk() throws Exception {
        // Positions floor rather than truncate: -0.5/32 floors to -1 and -40.2/32 to -2, and block
        // -1,-33 shifted right by 5 also gives -1,-2. Truncating toward zero would give [0,-1]
        // instead.
        run("join Al op", "tp Al -0.5 64 -40.2", "Al /cl load", "Al /cl give", "Al place -1 64 -33 " + LOADER);
        assertPrinted(run("Al /cl list", "Al /cl blocks"), "[Al]   [-1,-2]", "[-1,64,-33] chunk [-1,-2]");
        assertPrinted(run("Al /cl unload"), "Released chunk [-1, -2] in default.");
    }

    @Test
    void unloadReleasesTheChunkYouStandIn() throws Exception {
        run("join Al op", "Al /cl load", "wait 4");
        // Unloading clears both keepLoaded and ticking, and it also empties the saved list.
        assertPrinted(run("Al /cl unload", "chunks"), "Released chunk [0, 0] in default.",
                "default [0, 0] keepLoaded=0 ticking=false");
        assertEquals(0, config().getAsJsonArray("chunks").size());
        assertPrinted(run("Al /cl unload"), "Chunk [0, 0] is not force-loaded.");
    }

    @Test
    void listShowsChunksByWorldEightToALine() throws Exception {
        run("join Al op");
        assertPrinted(run("Al /cl list"), "No force-loaded chunks.");
        run("Al /cl load 1");
        // Chunks are listed sorted by x and then z, eight per line, so the ninth, [1,1], starts a
        // line of its own. The "\n" in each expected string pins the line ends.
        assertPrinted(run("Al /cl list"), "--- Force-loaded chunks (9) ---", "[Al] World: default\n",
                "[Al]   [-1,-1], [-1,0], [-1,1], [0,-1], [0,0], [0,1], [1,-1], [1,0]\n", "[Al]   [1,1]\n");
    }

    @Test
    void statusCountsUnloadedAndNotTickingChunks() throws Exception {
        run("join Al op");
        editConfig(c -> c.add("chunks", JsonParser.parseString(
                "[{\"world\":\"default\",\"x\":0,\"z\":0},{\"world\":\"default\",\"x\":5,\"z\":5}]")));
        run("Al /cl reload");
        // Straight after the reload, [0,0] is expected to be loaded but not yet ticking and [5,5]
        // not loaded at all. Only after the wait do both count as loaded and ticking, so pinning
        // takes effect over time rather than inside the reload.
        assertPrinted(run("Al /cl status"), "Total: 2 | Loaded+Ticking: 0 | Loaded (no tick): 1 | Not loaded: 1",
                "Not loaded: [5,5]", "No tick: [0,0]");
        run("wait 4");
        assertPrinted(run("Al /cl status"), "Total: 2 | Loaded+Ticking: 2", "All chunks OK - loaded and ticking!");
    }

    @Test
    void reloadRereadsAHandEditedConfig() throws Exception {
        run("join Al op", "Al /cl load", "wait 4");
        editConfig(c -> c.add("chunks", JsonParser.parseString(
                "[{\"world\":\"nether\",\"x\":0,\"z\":0},{\"world\":\"default\",\"x\":2,\"z\":2}]")));
        assertPrinted(run("Al /cl reload", "Al /cl status"), "Reloaded config: 2 chunk entries.",
                "World not found: nether [0,0]");
        // After the reload, the chunk dropped from the list, [0,0], is released and the newly
        // listed [2,2] is pinned. The entry for the unknown world is only reported.
        assertPrinted(run("wait 5", "chunks"), "default [0, 0] keepLoaded=0 ticking=false",
                "default [2, 2] keepLoaded=1 ticking=true");
        // A trailing comma in the array is still expected to read as a single chunk entry.
        Files.writeString(CONFIG, "{\"chunks\": [{\"world\": \"default\", \"x\": 2, \"z\": 2},]}");
        assertPrinted(run("Al /cl reload", "Al /cl status"), "Total: 1 | Loaded+Ticking: 0");
        // Broken JSON keeps the current lists, and neither /cl reload nor a start overwrites the file.
        Files.writeString(CONFIG, "{\"chunks\": [");
        assertPrinted(run("Al /cl reload", "Al /cl list"), "Could not read config.json", "[Al]   [2,2]\n");
        host.stop();
        // Assigned to host so that stop after the test shuts down this new instance.
        host = new PluginHost();
        assertEquals("{\"chunks\": [", Files.readString(CONFIG));
    }

    @Test
    void testClockAddsStoneSkipsAFullChestAndStopsWhenItIsGone() throws Exception {
        run("join Al op", "setblock 2 64 2 Chest");
        assertPrinted(run("Al /cl test"), "Test chest set at [2,64,2]");
        // Once the clock has run, the chest holds one Rock_Stone.
        assertPrinted(run("wait 62", "inv 2 64 2"), "test clock: +1 Rock_Stone at [2,64,2]", "Rock_Stone x1");
        // Seventeen distinct items next to the Rock_Stone, each taking a slot, fill the chest so
        // the clock must skip.
        for (int i = 1; i < 18; i++) world().getContainer(2, 64, 2).getItemContainer().addItemStack(new ItemStack("Filler" + i, 1));
        // "x1," requires the count to stay exactly 1 and to be followed by other items, so a stone
        // added despite the full chest would fail here.
        assertPrinted(run("wait 60", "inv 2 64 2"), "test clock: chest full", "Rock_Stone x1,");
        // Once the chest block is removed, the clock stops by itself, and a later "off" finds
        // nothing active.
        assertPrinted(run("setblock 2 64 2 Empty", "wait 60", "Al /cl test off"),
                "test clock stopped: no container at [2,64,2]", "No test chest active.");
    }

    @Test
    void testCommandRefusals() throws Exception {
        run("join Al op");
        assertPrinted(run("Al /cl test"), "No chest found nearby!");
        run("setblock 2 64 -1 Chest");
        // With Al at the origin, the chest at 2 64 -1 counts as nearby. A second /cl test is
        // refused while one is running.
        assertPrinted(run("Al /cl test", "Al /cl test"), "Test chest set at [2,64,-1]", "Test already active at [2,64,-1]");
        assertPrinted(run("Al /cl test on"), "Unknown argument 'on'");
        assertPrinted(run("Al /cl test OFF", "Al /cl test off"), "Test chest stopped.", "No test chest active.");
    }

    @Test
    void giveHandsOutOneLoader() throws Exception {
        run("join Al op", "join Bo");
        assertPrinted(run("Bo /cl give"), "Only operators can use this command!");
        assertPrinted(run("Al /cl give", "inv Al"), "Gave you 1 Chunk Loader block.", LOADER + " x1");
        // The lower-case name "bo" still finds Bo.
        assertPrinted(run("Al /cl give bo", "inv Bo"), "Gave 1 Chunk Loader block to Bo.",
                "[Bo] You received a Chunk Loader block!", LOADER + " x1");
        assertPrinted(run("Al /cl give Zed"), "Player 'Zed' not found (must be online)!");
    }

    @Test
    void blocksListsEveryLoader() throws Exception {
        run("join Al op");
        assertPrinted(run("Al /cl blocks"), "No Chunk Loader blocks placed.");
        boPlacesLoader();
        assertPrinted(run("Al /cl blocks"), "default [40,64,40] chunk [1,1] - Bo [off]");
        run("Bo use 40 64 40");
        assertPrinted(run("Al /cl blocks"), "default [40,64,40] chunk [1,1] - Bo [ACTIVE]");
    }

    @Test
    void placingRecordsAnInactiveLoaderAndLeavesOtherBlocks() throws Exception {
        boPlacesLoader();
        JsonObject loader = config().getAsJsonArray("loaderBlocks").get(0).getAsJsonObject();
        assertEquals("Bo", loader.get("ownerName").getAsString());
        assertFalse(loader.get("active").getAsBoolean());
        // A newly placed loader is inactive and leaves its chunk unpinned. Bo's inventory is empty
        // because the one loader he was given is now placed.
        assertPrinted(run("chunks", "inv Bo"), "default [1, 1] keepLoaded=0 ticking=false", "(empty)");
        run("Bo place 41 64 40 Rock_Stone");
        // Placing an ordinary block adds no loader record.
        assertEquals(1, config().getAsJsonArray("loaderBlocks").size());
    }

    @Test
    void loaderLimitPerPlayerExemptsOperators() throws Exception {
        run("join Al op", "join Bo");
        for (int i = 0; i < 3; i++) run("Bo place " + i + " 64 0 " + LOADER);
        // Bo's fourth loader exceeds the default limit of 3, so the placement is cancelled.
        assertPrinted(run("Bo place 3 64 0 " + LOADER), "Chunk loader limit reached (3). Remove one first.",
                "place at 3 64 0 cancelled");
        for (int i = 0; i < 4; i++) run("Al place " + i + " 65 0 " + LOADER);
        // The operator's four loaders are not limited: 3 + 4 = 7 records.
        assertEquals(7, config().getAsJsonArray("loaderBlocks").size());
        editConfig(c -> c.addProperty("maxLoadersPerPlayer", -1));
        run("Al /cl reload", "Bo place 3 64 0 " + LOADER);
        // A limit of -1 lifts the cap, so Bo's fourth loader is recorded (8 records).
        assertEquals(8, config().getAsJsonArray("loaderBlocks").size());
        editConfig(c -> {
            c.addProperty("maxLoadersPerPlayer", 0);
            c.add("loaderBlocks", new JsonArray());
        });
        // A limit of 0 refuses even Bo's first loader, once the records have been cleared.
        assertPrinted(run("Al /cl reload", "Bo place 3 64 0 " + LOADER), "Chunk loader limit reached (0).");
    }

    @Test
    void clickTogglesForOwnerAndOperatorsOnly() throws Exception {
        boPlacesLoader();
        run("join Cy");
        // Another player's click is refused and the use event is cancelled.
        assertPrinted(run("Cy use 40 64 40"), "[Cy] This chunk loader belongs to Bo.", "use at 40 64 40 cancelled");
        assertPrinted(run("Bo use 40 64 40", "chunks"), "Chunk loader ACTIVE - chunk [1, 1] now stays loaded.",
                "default [1, 1] keepLoaded=1 ticking=true");
        // An operator can switch off a loader that belongs to Bo, and the off state is saved.
        assertPrinted(run("Al use 40 64 40", "chunks"), "Chunk loader off", "default [1, 1] keepLoaded=0 ticking=false");
        assertFalse(config().getAsJsonArray("loaderBlocks").get(0).getAsJsonObject().get("active").getAsBoolean());
    }

    @Test
    void damageIsCancelledForOthers() throws Exception {
        boPlacesLoader();
        run("join Cy");
        assertPrinted(run("Cy damage 40 64 40"), "damage at 40 64 40 cancelled");
        // Neither the owner nor an operator triggers a cancel.
        assertFalse(run("Bo damage 40 64 40", "Al damage 40 64 40").contains("cancelled"));
    }

    @Test
    void breakingGivesExactlyOneLoaderBackToTheOwner() throws Exception {
        boPlacesLoader();
        run("join Cy", "Bo use 40 64 40");
        assertPrinted(run("Cy break 40 64 40"), "break at 40 64 40 cancelled");
        // The cancelled break leaves the block in place (its type index is still above 0).
        assertTrue(world().getBlock(40, 64, 40) > 0);
        // Breaking an active loader returns exactly one loader to Bo (the "\n" rules out a larger
        // count), releases the chunk and removes the record.
        assertPrinted(run("Bo break 40 64 40", "inv Bo", "chunks"), "[Bo] Chunk loader removed.",
                LOADER + " x1\n", "default [1, 1] keepLoaded=0 ticking=false");
        assertEquals(0, world().getBlock(40, 64, 40));
        assertEquals(0, config().getAsJsonArray("loaderBlocks").size());
    }

    @Test
    void maintainCleansUpALoaderWhoseBlockVanished() throws Exception {
        boPlacesLoader();
        // The block is removed behind the plugin's back while the loader is active. The second
        // wait gives the plugin time to notice.
        run("Bo use 40 64 40", "wait 4", "setblock 40 64 40 Empty", "wait 5");
        // The plugin is expected to release the chunk, give Bo his loader back and drop the
        // record.
        assertPrinted(run("chunks", "inv Bo"), "default [1, 1] keepLoaded=0 ticking=false", LOADER + " x1");
        assertEquals(0, config().getAsJsonArray("loaderBlocks").size());
    }

    @Test
    void restartPinsEverythingAgain() throws Exception {
        run("join Al op", "Al /cl load", "Al /cl give", "Al place 40 64 40 " + LOADER, "tp Al 40 64 40", "Al use 40 64 40");
        host.stop();
        // No config.json.tmp may be left beside the config after shutdown.
        assertFalse(Files.exists(CONFIG.resolveSibling("config.json.tmp")));
        host = new PluginHost();
        // After a restart, both the commanded chunk [0,0] and the loader's chunk [1,1] are pinned
        // and ticking again.
        assertPrinted(run("join Al op", "wait 4", "chunks"), "default [0, 0] keepLoaded=1 ticking=true",
                "default [1, 1] keepLoaded=1 ticking=true");
        assertEquals(1, config().getAsJsonArray("loaderBlocks").size());
    }
}
