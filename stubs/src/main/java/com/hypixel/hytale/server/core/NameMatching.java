// Stand-in for the Hytale server (stubs/): how a player name is matched.
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT_IGNORE_CASE
}
