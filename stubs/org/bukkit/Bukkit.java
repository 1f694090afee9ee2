// Stand-in for the Bukkit API's static entry point (the real API is served by no registry we
// reach): it holds the one server that a caller installs with setServer.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /**
     * Real Bukkit throws once a server is set; this replaces it.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
