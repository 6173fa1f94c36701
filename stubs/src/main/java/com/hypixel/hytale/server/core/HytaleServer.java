// Stand-in for the Hytale server (stubs/): the server's scheduler.
package com.hypixel.hytale.server.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "HytaleServer-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private HytaleServer() { }
}
