// Stand-in for a Minecraft server, Bukkit or Folia, which is not rebuilt here. One tick loop, that
// the caller advances with tick(), runs the tasks of the Bukkit scheduler and of Folia's global,
// region and entity schedulers; async tasks run on other threads, Folia's by wall-clock time. A task
// runs on the tick its delay reaches, and a timer then every period until it is cancelled; a period
// below one runs once. runningOn() tells a task which scheduler runs it. It hands out players and
// a console sender.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, BukkitScheduler {
    private static final ThreadLocal<String> RUNNING_ON = new ThreadLocal<>();

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private final GlobalScheduler global = new GlobalScheduler();
    private final RegionScheduler region = new RegionScheduler();
    private final AsyncScheduler async = new AsyncScheduler();
    private final CommandSender console = new CommandSender() {};
    private volatile long currentTick;

    /** The scheduler whose task runs on this thread: bukkit, bukkit-async, global, region, entity or async. */
    public static String runningOn() {
        return RUNNING_ON.get();
    }

    public long currentTick() {
        return currentTick;
    }

    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.due <= currentTick) {
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.fire();
            }
        }
    }

    public Player newPlayer() {
        return new StandInPlayer();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    public GlobalScheduler getGlobalRegionScheduler() {
        return global;
    }

    public RegionScheduler getRegionScheduler() {
        return region;
    }

    public AsyncScheduler getAsyncScheduler() {
        return async;
    }

    /**
     * Unlike Folia's global, region and entity schedulers, which reject a delay or period below
     * one with IllegalArgumentException, this stub accepts any value. A delay of zero or less
     * still fires on the next tick, since due is then at or below the current tick. A period below
     * one runs once.
     */
    private Task schedule(String scheduler, Consumer<ScheduledTask> action, StandInPlayer owner, Runnable retired, long delay, long period) {
        Task task = new Task(scheduler, action, owner, retired, period);
        task.due = currentTick + delay;
        tasks.add(task);
        return task;
    }

    // ========== Bukkit scheduler ==========

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * Here a period of zero runs the task once, whereas Bukkit's own scheduler treats a timer
     * period of zero as one tick and repeats the task.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule("bukkit", t -> task.run(), null, null, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runTaskTimerAsynchronously(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule("bukkit-async", t -> task.run(), null, null, delay, period);
    }

    // ========== Folia schedulers ==========

    public final class GlobalScheduler {
        public void execute(Plugin plugin, Runnable run) {
            run(plugin, task -> run.run());
        }

        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return runDelayed(plugin, task, 1);
        }

        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return runAtFixedRate(plugin, task, delayTicks, 0);
        }

        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            return schedule("global", task, null, null, initialDelayTicks, periodTicks);
        }
    }

    /** The stand-in world is one region, so every location is on it. */
    public final class RegionScheduler {
        public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
            return runDelayed(plugin, location, task, 1);
        }

        public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
            return runAtFixedRate(plugin, location, task, delayTicks, 0);
        }

        public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            return schedule("region", task, null, null, initialDelayTicks, periodTicks);
        }
    }

    public final class AsyncScheduler {
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return runDelayed(plugin, task, 0, TimeUnit.MILLISECONDS);
        }

        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            Task scheduled = new Task("async", task, null, null, 0);
            scheduled.future = asyncThreads.schedule(scheduled::run, delay, unit);
            return scheduled;
        }

        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            Task scheduled = new Task("async", task, null, null, 0);
            scheduled.future = asyncThreads.scheduleAtFixedRate(scheduled::run, initialDelay, period, unit);
            return scheduled;
        }
    }

    private final class StandInPlayer implements Player, EntityScheduler {
        private volatile boolean removed;

        @Override
        public EntityScheduler getScheduler() {
            return this;
        }

        @Override
        public void remove() {
            removed = true;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            return runAtFixedRate(plugin, task, retired, delayTicks, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
            return removed ? null : schedule("entity", task, this, retired, initialDelayTicks, periodTicks);
        }
    }

    private final class Task implements BukkitTask, ScheduledTask {
        private final String scheduler;
        private final Consumer<ScheduledTask> action;
        private final StandInPlayer owner;
        private final Runnable retired;
        private final long period;
        private long due;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        private Task(String scheduler, Consumer<ScheduledTask> action, StandInPlayer owner, Runnable retired, long period) {
            this.scheduler = scheduler;
            this.action = action;
            this.owner = owner;
            this.retired = retired;
            this.period = period;
        }

        private void fire() {
            if (scheduler.equals("bukkit-async")) {
                asyncThreads.execute(this::run);
            } else {
                run();
            }
        }

        private void run() {
            if (cancelled) {
                return;
            }
            boolean retire = owner != null && owner.removed;
            if (retire) {
                cancel();
            }
            RUNNING_ON.set(scheduler);
            try {
                if (!retire) {
                    action.accept(this);
                } else if (retired != null) {
                    retired.run();
                }
            } finally {
                RUNNING_ON.remove();
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> running = future;
            if (running != null) {
                running.cancel(false);
            }
        }
    }
}
