/*
 * Runs plugin tasks on Folia's region, entity, global and async schedulers when the server is
 * Folia, and on the Bukkit scheduler otherwise. `init` checks for Folia once and stores the
 * scheduler methods it finds, looked up by reflection, in static fields that every public method
 * then reads. Each scheduling method calls the Folia method through reflection only if that method
 * was found. If the server is not Folia, a method is missing, or the reflective call throws, it
 * falls back to the matching Bukkit call. Delays and periods are raised to at least one tick, and
 * the tasks they return are wrapped in a `TaskHandle` so callers can cancel them without knowing
 * which scheduler ran the task.
 */
package win.pokedemo;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class SchedulerCompat {
    private SchedulerCompat() {}

    /**
     * Cancel handle shared by both scheduler paths, so callers can stop a task without knowing
     * whether it runs on Folia or on Bukkit.
     */
    public interface TaskHandle {
        void cancel();
    }

    // 静默降级：空任务句柄
    private static final TaskHandle NOOP_TASK = () -> {};

    /**
     * Wraps the `BukkitTask` from the Bukkit scheduler. Cancelling does nothing when the task is
     * null, and any exception from the cancel call is ignored.
     */
    private static final class BukkitTaskHandle implements TaskHandle {
        private final BukkitTask task;

        private BukkitTaskHandle(BukkitTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            if (task == null) {
                return;
            }
            try {
                task.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Wraps the scheduled-task object that a Folia scheduler returns. It can only cancel through
     * the reflectively found `cancel` method, so if that lookup failed in `init`, `cancel()` does
     * nothing.
     */
    private static final class ReflectTaskHandle implements TaskHandle {
        private final Object scheduledTask;

        private ReflectTaskHandle(Object scheduledTask) {
            this.scheduledTask = scheduledTask;
        }

        @Override
        public void cancel() {
            if (scheduledTask == null || scheduledTaskCancel == null) {
                return;
            }
            try {
                scheduledTaskCancel.invoke(scheduledTask);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * `checked` records that `init` has finished, and `folia` holds its result. Both are volatile
     * so the lock-free early return in `init` sees values written under the lock.
     */
    private static volatile boolean checked;
    private static volatile boolean folia;

    // Server methods
    private static Method serverGetGlobalRegionScheduler;
    private static Method serverGetRegionScheduler;
    private static Method serverGetAsyncScheduler;

    // Entity method
    private static Method entityGetScheduler;

    // GlobalRegionScheduler methods
    private static Method globalExecute;
    private static Method globalRun;
    private static Method globalRunDelayed;
    private static Method globalRunAtFixedRate;

    // RegionScheduler methods (location-based)
    private static Method regionRun;
    private static Method regionRunDelayed;
    private static Method regionRunAtFixedRate;

    // AsyncScheduler methods
    private static Method asyncRunNow;
    private static Method asyncRunDelayed;
    private static Method asyncRunAtFixedRate;

    // EntityScheduler methods
    private static Method entityRun;
    private static Method entityRunDelayed;
    private static Method entityRunAtFixedRate;

    // ScheduledTask method
    private static Method scheduledTaskCancel;

    /**
     * Double-checked locking: the first check skips the lock once setup is done, and the second
     * stops two threads that both passed the first check from running the lookups twice.
     */
    private static void init() {
        if (checked) {
            return;
        }
        synchronized (SchedulerCompat.class) {
            if (checked) {
                return;
            }
            // The flag is set only once the lookups have run, so a thread that reads it without the
            // lock also sees their results. A failed lookup is never retried. Any method left null
            // stays null, and every caller then takes its Bukkit fallback.
            try {
                // Folia is detected only by whether this class can be loaded. Any failure, not
                // just a missing class, counts as not Folia.
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                folia = true;
            } catch (Throwable ignored) {
                folia = false;
            }
            // On a server that is not Folia, no lookups run and all method fields stay null, so
            // every `folia && ...` check below fails and the Bukkit path is used.
            if (!folia) {
                checked = true;
                return;
            }

            // One try covers all server, global, region and async lookups, so the first failure
            // leaves that method and every later one in this block null.
            try {
                // Server scheduler methods
                serverGetGlobalRegionScheduler = Bukkit.getServer().getClass().getMethod("getGlobalRegionScheduler");
                serverGetRegionScheduler = Bukkit.getServer().getClass().getMethod("getRegionScheduler");
                serverGetAsyncScheduler = Bukkit.getServer().getClass().getMethod("getAsyncScheduler");

                // Entity scheduler method
                entityGetScheduler = Entity.class.getMethod("getScheduler");

                // GlobalRegionScheduler methods
                Object globalScheduler = serverGetGlobalRegionScheduler.invoke(Bukkit.getServer());
                // Methods are looked up on the runtime class of the scheduler object the server
                // returned, and later invoked on a scheduler fetched again on each call.
                Class<?> globalCls = globalScheduler.getClass();
                globalExecute = globalCls.getMethod("execute", Plugin.class, Runnable.class);
                globalRun = globalCls.getMethod("run", Plugin.class, Consumer.class);
                globalRunDelayed = globalCls.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                globalRunAtFixedRate = globalCls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);

                // RegionScheduler methods
                Object regionScheduler = serverGetRegionScheduler.invoke(Bukkit.getServer());
                Class<?> regionCls = regionScheduler.getClass();
                regionRun = regionCls.getMethod("run", Plugin.class, Location.class, Consumer.class);
                regionRunDelayed = regionCls.getMethod("runDelayed", Plugin.class, Location.class, Consumer.class, long.class);
                regionRunAtFixedRate = regionCls.getMethod("runAtFixedRate", Plugin.class, Location.class, Consumer.class, long.class, long.class);

                // AsyncScheduler methods
                Object asyncScheduler = serverGetAsyncScheduler.invoke(Bukkit.getServer());
                Class<?> asyncCls = asyncScheduler.getClass();
                asyncRunNow = asyncCls.getMethod("runNow", Plugin.class, Consumer.class);
                asyncRunDelayed = asyncCls.getMethod("runDelayed", Plugin.class, Consumer.class, long.class, TimeUnit.class);
                asyncRunAtFixedRate = asyncCls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);
            } catch (Throwable ignored) {
            }

            // A separate try block, so the entity scheduler and cancel lookups still run even when
            // the block above failed part way.
            try {
                // EntityScheduler methods
                Class<?> entitySchedulerCls = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
                entityRun = entitySchedulerCls.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
                entityRunDelayed = entitySchedulerCls.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
                entityRunAtFixedRate = entitySchedulerCls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, Runnable.class, long.class, long.class);

                // ScheduledTask cancel method (unified for all scheduler types)
                Class<?> scheduledTaskCls = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
                scheduledTaskCancel = scheduledTaskCls.getMethod("cancel");
            } catch (Throwable ignored) {
            }
            checked = true;
        }
    }

    /**
     * Runs detection on first use, so it can be called before any task is scheduled.
     */
    public static boolean isFolia() {
        init();
        return folia;
    }

    // ========== GlobalRegionScheduler (global tasks) ==========

    public static void runGlobal(Plugin plugin, Runnable action) {
        // Runs `action` on the next global-region tick under Folia, or on the main thread via
        // `runTask` otherwise.
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(action, "action");
        init();
        if (folia && serverGetGlobalRegionScheduler != null && globalExecute != null) {
            try {
                Object scheduler = serverGetGlobalRegionScheduler.invoke(Bukkit.getServer());
                // The global `execute` takes a plain `Runnable`, so unlike the other Folia calls
                // the action is passed without a `Consumer` wrapper.
                globalExecute.invoke(scheduler, plugin, action);
                return;
            } catch (Throwable ignored) {
            }
        }
        Bukkit.getScheduler().runTask(plugin, action);
    }

    public static TaskHandle runGlobalDelayed(Plugin plugin, Runnable action, long delayTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(action, "action");
        // A delay of 0 or less is raised to 1 tick; for example, -5 becomes 1, and 40 stays 40.
        long delay = Math.max(1L, delayTicks);
        init();
        if (folia && serverGetGlobalRegionScheduler != null && globalRunDelayed != null) {
            try {
                Object scheduler = serverGetGlobalRegionScheduler.invoke(Bukkit.getServer());
                // Folia schedulers take a `Consumer` that receives the scheduled task. The wrapper
                // ignores that argument and just runs the action.
                Object task = globalRunDelayed.invoke(scheduler, plugin, (Consumer<Object>) st -> action.run(), delay);
                return new ReflectTaskHandle(task);
            } catch (Throwable ignored) {
            }
        }
        return new BukkitTaskHandle(Bukkit.getScheduler().runTaskLater(plugin, action, delay));
    }

    public static TaskHandle runGlobalTimer(Plugin plugin, Runnable action, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(action, "action");
        long delay = Math.max(1L, initialDelayTicks);
        // The period is clamped the same way, so a timer repeats at most once per tick.
        long period = Math.max(1L, periodTicks);
        init();
        if (folia && serverGetGlobalRegionScheduler != null && globalRunAtFixedRate != null) {
            try {
                Object scheduler = serverGetGlobalRegionScheduler.invoke(Bukkit.getServer());
                Object task = globalRunAtFixedRate.invoke(scheduler, plugin, (Consumer<Object>) st -> action.run(), delay, period);
                return new ReflectTaskHandle(task);
            } catch (Throwable ignored) {
            }
        }
        return new BukkitTaskHandle(Bukkit.getScheduler().runTaskTimer(plugin, action, delay, period));
    }

    // ========== RegionScheduler (location-based, world access) ==========

    public static void runRegion(Plugin plugin, Location location, Runnable action) {
        // Folia runs the action on the region that owns `location`. The Bukkit fallback ignores
        // `location` and uses the main thread.
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(action, "action");
        init();
        if (folia && serverGetRegionScheduler != null && regionRun != null) {
            try {
                Object scheduler = serverGetRegionScheduler.invoke(Bukkit.getServer());
                regionRun.invoke(scheduler, plugin, location, (Consumer<Object>) st -> action.run());
                return;
            } catch (Throwable ignored) {
            }
        }
        Bukkit.getScheduler().runTask(plugin, action);
    }

    public static TaskHandle runRegionDelayed(Plugin plugin, Location location, Runnable action, long delayTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(action, "action");
        long delay = Math.max(1L, delayTicks);
        init();
        if (folia && serverGetRegionScheduler != null && regionRunDelayed != null) {
            try {
                Object scheduler = serverGetRegionScheduler.invoke(Bukkit.getServer());
                Object task = regionRunDelayed.invoke(scheduler, plugin, location, (Consumer<Object>) st -> action.run(), delay);
                return new ReflectTaskHandle(task);
            } catch (Throwable ignored) {
            }
        }
        return new BukkitTaskHandle(Bukkit.getScheduler().runTaskLater(plugin, action, delay));
    }

    // ========== EntityScheduler (entity-bound, thread-safe entity access) ==========

    public static void runEntity(Plugin plugin, Entity entity, Runnable action) {
        // Passes no retired callback.
        runEntity(plugin, entity, action, null);
    }

    public static void runEntity(Plugin plugin, Entity entity, Runnable action, Runnable retired) {
        // `retired` may be null; it is only handed to the Folia entity scheduler. On the Bukkit
        // fallback, `entity` and `retired` are both ignored.
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(action, "action");
        init();
        if (folia && entityGetScheduler != null && entityRun != null) {
            try {
                Object scheduler = entityGetScheduler.invoke(entity);
                entityRun.invoke(scheduler, plugin, (Consumer<Object>) st -> action.run(), retired);
                // A null task means the entity scheduler would not take the task. It is not retried
                // on the Bukkit scheduler, which Folia does not support, so the action and retired
                // are never called.
                return;
            } catch (Throwable ignored) {
            }
        }
        // Bukkit fallback: the action runs on the next main-thread tick whether or not the entity
        // is still valid.
        Bukkit.getScheduler().runTask(plugin, action);
    }

    public static TaskHandle runEntityDelayed(Plugin plugin, Entity entity, Runnable action, Runnable retired, long delayTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(action, "action");
        long delay = Math.max(1L, delayTicks);
        init();
        if (folia && entityGetScheduler != null && entityRunDelayed != null) {
            try {
                Object scheduler = entityGetScheduler.invoke(entity);
                Object task = entityRunDelayed.invoke(scheduler, plugin, (Consumer<Object>) st -> action.run(), retired, delay);
                // As in runEntity, a null task here is not retried on Bukkit. The caller just
                // gets a handle that does nothing.
                return task == null ? NOOP_TASK : new ReflectTaskHandle(task);
            } catch (Throwable ignored) {
            }
        }
        // Same clamped delay as the Folia path. `retired` is not used here.
        return new BukkitTaskHandle(Bukkit.getScheduler().runTaskLater(plugin, action, delay));
    }

    /**
     * Repeating entity task whose action receives a `TaskHandle`, so each run can cancel the timer
     * from inside. Example: with `initialDelayTicks` 0 and `periodTicks` 20, the first run is
     * after 1 tick and later runs follow every 20 ticks.
     */
    public static TaskHandle runEntityTimer(Plugin plugin,
                                            Entity entity,
                                            Consumer<TaskHandle> action,
                                            Runnable retired,
                                            long initialDelayTicks,
                                            long periodTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(action, "action");
        long delay = Math.max(1L, initialDelayTicks);
        long period = Math.max(1L, periodTicks);
        init();
        if (folia && entityGetScheduler != null && entityRunAtFixedRate != null) {
            try {
                Object scheduler = entityGetScheduler.invoke(entity);
                // One-element array so the lambda can read the handle that is only assigned after
                // `invoke` returns.
                ReflectTaskHandle[] ref = new ReflectTaskHandle[1];
                Object task = entityRunAtFixedRate.invoke(scheduler,
                        plugin,
                        (Consumer<Object>) st -> {
                            // If a run starts before `ref[0]` is set, the scheduled task passed to
                            // the consumer is wrapped instead. It is the same task, so cancelling
                            // it still stops the timer.
                            ReflectTaskHandle handle = ref[0] != null ? ref[0] : new ReflectTaskHandle(st);
                            action.accept(handle);
                        },
                        retired,
                        delay,
                        period);
                // When the entity scheduler returns null, the caller gets `NOOP_TASK`, and nothing
                // can cancel the timer through the returned handle.
                if (task != null) {
                    ref[0] = new ReflectTaskHandle(task);
                    return ref[0];
                }
                return NOOP_TASK;
            } catch (Throwable ignored) {
            }
        }
        // Bukkit fallback uses the same array pattern. A run that starts before `ref[0]` is
        // assigned receives `NOOP_TASK`, and cancelling that does nothing.
        BukkitTaskHandle[] ref = new BukkitTaskHandle[1];
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin,
                () -> action.accept(ref[0] != null ? ref[0] : NOOP_TASK),
                delay,
                period);
        // Assigned after `runTaskTimer` returns; the action first runs no earlier than one tick
        // later because the delay is at least 1.
        ref[0] = new BukkitTaskHandle(task);
        return ref[0];
    }

    // ========== Player convenience methods ==========

    public static void runPlayer(Plugin plugin, Player player, Runnable action) {
        // Players are entities, so this goes through the entity scheduler with no retired
        // callback.
        runEntity(plugin, player, action, null);
    }

    /**
     * Same as `runEntityDelayed` with no retired callback.
     */
    public static TaskHandle runPlayerDelayed(Plugin plugin, Player player, Runnable action, long delayTicks) {
        return runEntityDelayed(plugin, player, action, null, delayTicks);
    }

    /**
     * Players run on their own entity scheduler. Any other sender, such as the console, runs on
     * the global scheduler.
     */
    public static void runSender(Plugin plugin, CommandSender sender, Runnable action) {
        if (sender instanceof Player player) {
            runPlayer(plugin, player, action);
        } else {
            runGlobal(plugin, action);
        }
    }

    // ========== AsyncScheduler (off-thread, no world access) ==========

    public static void runAsync(Plugin plugin, Runnable action) {
        // Runs off the main thread as soon as possible, on Folia's async scheduler or Bukkit's
        // async task pool.
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(action, "action");
        init();
        if (folia && serverGetAsyncScheduler != null && asyncRunNow != null) {
            try {
                Object scheduler = serverGetAsyncScheduler.invoke(Bukkit.getServer());
                asyncRunNow.invoke(scheduler, plugin, (Consumer<Object>) st -> action.run());
                return;
            } catch (Throwable ignored) {
            }
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, action);
    }

    public static TaskHandle runAsyncTimer(Plugin plugin, Runnable action, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(action, "action");
        // Folia's async scheduler takes wall-clock time, so ticks are converted at 50 ms each (20
        // ticks per second). For example, delay 0 becomes 1 tick, which is 50 ms, and period 20
        // becomes 1000 ms.
        long delayMs = Math.max(1L, initialDelayTicks) * 50L;
        long periodMs = Math.max(1L, periodTicks) * 50L;
        init();
        if (folia && serverGetAsyncScheduler != null && asyncRunAtFixedRate != null) {
            try {
                Object scheduler = serverGetAsyncScheduler.invoke(Bukkit.getServer());
                Object task = asyncRunAtFixedRate.invoke(scheduler, plugin, (Consumer<Object>) st -> action.run(), delayMs, periodMs, TimeUnit.MILLISECONDS);
                return new ReflectTaskHandle(task);
            } catch (Throwable ignored) {
            }
        }
        // The Bukkit async timer takes ticks, so it gets the clamped tick values again rather than
        // the millisecond ones.
        return new BukkitTaskHandle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, action, Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks)));
    }
}
