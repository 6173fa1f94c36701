// Stand-in for the Hytale server (stubs/): what the host hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

public final class JavaPluginInit {
}
