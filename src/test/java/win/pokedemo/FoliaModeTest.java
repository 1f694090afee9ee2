/*
 * Runs the shared jobs with each Folia scheduler name expected as it stands. It adds checks that
 * only Folia mode has: retired callbacks once an entity goes away, tasks refused by a removed
 * entity, a first detection that a concurrent call waits for, and async delays measured in
 * wall-clock time.
 */
package win.pokedemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import win.pokedemo.SchedulerCompat.TaskHandle;

/**
 * Folia mode: the stand-in RegionizedServer is on the class path. Every task is checked against the
 * scheduler that ran it, so a call that silently took the Bukkit fallback fails.
 */
class FoliaModeTest extends SchedulerCompatJobs {
    @Override
    String scheduler(String folia) {
        // In Folia mode each task is expected on the very scheduler it targets.
        return folia;
    }

    @Test
    void detectsFolia() {
        assertTrue(SchedulerCompat.isFolia());
    }

    @Test
    void retiredRunsWhenTheEntityIsRemovedBeforeItsTask() {
        // The player is removed before any tick, so each task runs its retired callback on its due
        // tick instead of its action.
        SchedulerCompat.runEntity(plugin, player, record("now"), record("retired now"));
        SchedulerCompat.runEntityDelayed(plugin, player, record("later"), record("retired later"), 2);
        // The timer is due on tick 2, retires there and cancels itself, so tick 3 adds nothing and
        // "retired timer" appears once.
        SchedulerCompat.runEntityTimer(plugin, player, handle -> record("timer").run(), record("retired timer"), 2, 1);
        player.remove();
        tick(3);
        assertEquals(List.of(ran("retired now", 1, "entity"), ran("retired later", 2, "entity"),
                ran("retired timer", 2, "entity")), ran);
    }

    @Test
    void aRemovedEntityRefusesTasks() {
        player.remove();
        SchedulerCompat.runEntity(plugin, player, record("now"), record("retired"));
        // The entity scheduler refuses tasks from a removed entity, but these calls still return a
        // handle that cancel() accepts without throwing, and neither the action nor retired ever
        // runs.
        SchedulerCompat.runEntityDelayed(plugin, player, record("later"), record("retired"), 1).cancel();
        SchedulerCompat.runEntityTimer(plugin, player, handle -> record("timer").run(), record("retired"), 1, 1).cancel();
        tick(3);
        assertEquals(List.of(), ran);
    }

    /**
     * A fresh copy of SchedulerCompat, whose first call holds up in the Folia lookup until a second
     * thread has made its first call too: both tasks still go to the global scheduler.
     */
    @Test
    void aCallDuringTheFirstDetectionWaitsForIt() throws Exception {
        CountDownLatch detecting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Location of the compiled SchedulerCompat classes, which the loader below defines a
        // second time.
        URL classes = SchedulerCompat.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every lookup of RegionizedServer through this loader signals that detection has
                // begun, then blocks until the test opens release.
                if (name.endsWith(".RegionizedServer")) {
                    detecting.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                // Classes other than SchedulerCompat and its nested types come from the parent
                // loader. As a result, the copy shares Bukkit with the test and sees the server
                // installed for it.
                if (!name.startsWith(SchedulerCompat.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Taking the per-name lock and checking findLoadedClass first keeps two threads
                // from defining the same class twice, which the JVM would reject.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        Method runGlobal = fresh.loadClass(SchedulerCompat.class.getName()).getMethod("runGlobal", Plugin.class, Runnable.class);
        Thread first = new Thread(() -> invoke(runGlobal, "first"));
        first.start();
        // Waits until the first call is held inside detection, so the second call starts while
        // detection is still under way.
        detecting.await();
        Thread second = new Thread(() -> invoke(runGlobal, "second"));
        second.start();
        // Gives the second thread up to 200 ms to make its call while detection is held. The test
        // does not require that it finish in that time.
        second.join(200);
        release.countDown();
        first.join();
        second.join();
        tick(1);
        // Both tasks are due on tick 1 and run on the global scheduler, so neither call fell back
        // to Bukkit during the open detection.
        assertEquals(List.of(ran("first", 1, "global"), ran("second", 1, "global")), ran);
    }

    private void invoke(Method runGlobal, String name) {
        try {
            // runGlobal is static, so the receiver is null. Reflective failures are rethrown
            // unchecked because a thread's Runnable cannot throw checked exceptions.
            runGlobal.invoke(null, plugin, record(name));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void asyncTicksCountAsFiftyMilliseconds() throws InterruptedException {
        CountDownLatch twoRuns = new CountDownLatch(2);
        long start = System.nanoTime();
        // Four ticks at 50 ms each put the runs near 200 ms and 400 ms of wall-clock time. The
        // server is never ticked, so only real time can fire them.
        TaskHandle timer = SchedulerCompat.runAsyncTimer(plugin, twoRuns::countDown, 4, 4);
        assertTrue(twoRuns.await(2, TimeUnit.SECONDS));
        timer.cancel();
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // The lower bound of 400 ms fails if ticks were taken as milliseconds. The upper bound of
        // 1500 ms leaves slack for a slow machine.
        assertTrue(elapsed >= 400 && elapsed < 1500, elapsed + " ms");
    }
}
