// Stand-in for the Bukkit API's CommandSender: SchedulerCompat only passes it on.
package org.bukkit.command;

public interface CommandSender {
}
