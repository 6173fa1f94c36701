// Stand-in for the Hytale server (stubs/): block types. Knows the base game's Empty, Rock_Stone and
// Chest, and each item of an asset pack on the classpath (Server/Item/Items/<Id>.json) that has a BlockType.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BlockType {
    private static final AssetMap ASSET_MAP = new AssetMap();
    private final String id;

    private BlockType(String id) { this.id = id; }

    public String getId() { return id; }

    public static AssetMap getAssetMap() { return ASSET_MAP; }

    public static final class AssetMap {
        private final List<BlockType> assets = new ArrayList<>(List.of(
                new BlockType("Empty"), new BlockType("Rock_Stone"), new BlockType("Chest")));

        /** The index of the block type, or -1 for an unknown id. */
        public synchronized int getIndex(String id) {
            for (int i = 0; i < assets.size(); i++) {
                if (assets.get(i).id.equals(id)) return i;
            }
            try (InputStream in = BlockType.class.getResourceAsStream("/Server/Item/Items/" + id + ".json")) {
                if (in != null && JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().has("BlockType")) {
                    assets.add(new BlockType(id));
                    return assets.size() - 1;
                }
            } catch (Exception e) {
                // unreadable item file: no such block
            }
            return -1;
        }

        public synchronized BlockType getAsset(int index) {
            return index >= 0 && index < assets.size() ? assets.get(index) : null;
        }
    }
}
