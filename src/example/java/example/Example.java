/*
 * Installs a StandInServer as the Bukkit server and queues global, region, player, sender and
 * entity-timer tasks through SchedulerCompat. It then advances the server's tick loop by hand: the
 * scheduling calls only queue the tasks, and each task prints from inside tick().
 */
package example;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;
import win.pokedemo.SchedulerCompat;
import win.pokedemo.SchedulerCompat.TaskHandle;

/**
 * What a plugin does with SchedulerCompat, on the stand-in server: it schedules a few tasks, then
 * the server ticks six times and each task prints the tick and the scheduler it ran on.
 */
public final class Example {
    /**
     * Static so that print, which runs inside the task lambdas, can read the tick of this same
     * server.
     */
    private static final StandInServer server = new StandInServer();

    public static void main(String[] args) {
        // Installed before any scheduling, because Bukkit.getScheduler() reads this static server
        // and has none until it is set.
        Bukkit.setServer(server);
        Plugin plugin = new Plugin() {};
        Player player = server.newPlayer();
        System.out.println("isFolia: " + SchedulerCompat.isFolia());

        SchedulerCompat.runGlobal(plugin, () -> print("global task"));
        SchedulerCompat.runGlobalDelayed(plugin, () -> print("global task, 3 ticks later"), 3);
        SchedulerCompat.runRegionDelayed(plugin, new Location(), () -> print("region task, 2 ticks later"), 2);
        SchedulerCompat.runPlayerDelayed(plugin, player, () -> print("player task, 4 ticks later"), 4);
        SchedulerCompat.runSender(plugin, player, () -> print("command from the player"));
        SchedulerCompat.runSender(plugin, server.getConsoleSender(), () -> print("command from the console"));
        // A one-element array lets the timer lambda below change a counter, since a captured local
        // must be effectively final.
        int[] runs = {0};
        // Delay 1 and period 2 fire on ticks 1, 3 and 5. The run on tick 5 sees runs[0] == 3 and
        // cancels through its own handle, so the timer does not fire on a later tick. The null is
        // the retired callback.
        SchedulerCompat.runEntityTimer(plugin, player, handle -> {
            print("player timer, run " + ++runs[0] + " of 3");
            if (runs[0] == 3) {
                handle.cancel();
            }
        }, null, 1, 2);
        TaskHandle cancelled = SchedulerCompat.runGlobalDelayed(plugin, () -> print("cancelled task"), 2);
        // Cancelled before the first tick, so this task never prints.
        cancelled.cancel();

        // Six ticks reach past the last due work: the player task on tick 4 and the timer's final
        // run on tick 5.
        for (int i = 0; i < 6; i++) {
            server.tick();
        }
    }

    private static void print(String what) {
        System.out.println("tick " + server.currentTick() + ", " + StandInServer.runningOn() + " scheduler: " + what);
    }
}
