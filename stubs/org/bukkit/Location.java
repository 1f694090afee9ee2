// Stand-in for the Bukkit API's Location: SchedulerCompat only passes it on.
package org.bukkit;

public final class Location {
}
