// Stand-in for the Bukkit API's Player: an entity that is also a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
}
