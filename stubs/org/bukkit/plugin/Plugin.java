// Stand-in for the Bukkit API's Plugin: SchedulerCompat only passes it on.
package org.bukkit.plugin;

public interface Plugin {
}
