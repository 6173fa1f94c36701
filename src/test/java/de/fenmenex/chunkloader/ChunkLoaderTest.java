package de.fenmenex.chunkloader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.PluginHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin as the stand-in server loads it from its manifest, driven by console lines. */
class ChunkLoaderTest {
    private static final Path CONFIG = Path.of("plugins/FenmenexChunkLoader/config.json");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private PluginHost host;

    @BeforeEach
    void start() throws Exception {
        Files.deleteIfExists(CONFIG);
        System.setOut(new PrintStream(out, true));
        host = new PluginHost();
    }

    @AfterEach
    void stop() {
        host.stop();
        System.setOut(console);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) throws InterruptedException {
        out.reset();
        for (String line : lines) host.handle(line);
        return out.toString();
    }

    private static JsonObject config() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    @Test
    void loadPinsTheSquareAroundTheOperator() throws Exception {
        run("join Al op", "join Bo");
        assertTrue(run("Bo /cl load 1").contains("[Bo] Only operators can use this command!"));
        run("Al /cl load 1", "wait 4");
        String chunks = run("chunks");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                assertTrue(chunks.contains("default [" + x + ", " + z + "] keepLoaded=1 ticking=true"), chunks);
            }
        }
        assertEquals(9, config().getAsJsonArray("chunks").size());
    }
}
