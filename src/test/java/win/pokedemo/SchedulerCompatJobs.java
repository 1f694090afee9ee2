/*
 * Defines the scheduling rules that hold in both modes as JUnit tests. Each test queues tasks
 * through SchedulerCompat, advances the server's ticks by hand and compares the ran list with
 * entries built by ran(). ran() asks the subclass's scheduler() for the name expected in its mode.
 * Tick tasks record their name, tick and the scheduler reported by StandInServer.runningOn().
 * Async tasks record only the scheduler, since their timing is not bound to ticks.
 */
package win.pokedemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;
import win.pokedemo.SchedulerCompat.TaskHandle;

/** The jobs and their rules, run by BukkitModeTest and FoliaModeTest, each in its own JVM. */
abstract class SchedulerCompatJobs {
    /**
     * JUnit makes a new instance for each test method by default, so every test starts with a
     * server at tick 0 and no queued tasks.
     */
    final StandInServer server = new StandInServer();
    final Plugin plugin = new Plugin() {};
    final Player player = server.newPlayer();
    /**
     * A copy-on-write list because async tasks append from executor threads while the test thread
     * reads it.
     */
    final List<String> ran = new CopyOnWriteArrayList<>();

    /** The scheduler that runs a task in this mode, where Folia would run it on the one named. */
    abstract String scheduler(String folia);

    @BeforeEach
    void installServer() {
        // Runs before each test, so that Bukkit's static server points at this instance's server
        // and not the one from the previous test.
        Bukkit.setServer(server);
    }

    Runnable record(String name) {
        // For example, a task named "now" run on tick 1 by the global scheduler adds "now@1
        // global".
        return () -> ran.add(name + "@" + server.currentTick() + " " + StandInServer.runningOn());
    }

    String ran(String name, long tick, String folia) {
        // For example, ran("later", 3, "global") gives "later@3 global" in Folia mode and "later@3
        // bukkit" in Bukkit mode.
        return name + "@" + tick + " " + scheduler(folia);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Ticks, and waits a little each tick, until the latch opens or two seconds pass. */
    boolean tickUntil(CountDownLatch latch) throws InterruptedException {
        // At most 100 rounds of a 20 ms wait, about two seconds. Each round ticks first, so tasks
        // driven by ticks and tasks driven by wall-clock time both get their chance.
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            server.tick();
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        return latch.getCount() == 0;
    }

    /** Records the scheduler that runs it, if that is off the ticking thread. */
    Runnable recordAsync(CountDownLatch latch) {
        // Captured when the runnable is built, on the test thread that later calls tick(). A run
        // on that thread records a marker that fails any comparison with scheduler names.
        Thread ticking = Thread.currentThread();
        return () -> {
            ran.add(Thread.currentThread() == ticking ? "on the ticking thread" : StandInServer.runningOn());
            latch.countDown();
        };
    }

    @Test
    void globalTasksRunOnTheirTicks() {
        SchedulerCompat.runGlobal(plugin, record("now"));
        SchedulerCompat.runGlobalDelayed(plugin, record("later"), 3);
        SchedulerCompat.runGlobalTimer(plugin, record("timer"), 2, 3);
        // "now" is due on tick 1 and "later" on tick 3. The timer is due on tick 2 and then every
        // 3 ticks, so on ticks 2 and 5. This gives the order now@1, timer@2, later@3, timer@5.
        tick(5);
        assertEquals(List.of(ran("now", 1, "global"), ran("timer", 2, "global"), ran("later", 3, "global"),
                ran("timer", 5, "global")), ran);
    }

    @Test
    void regionTasksRunOnTheirTicks() {
        SchedulerCompat.runRegion(plugin, new Location(), record("now"));
        SchedulerCompat.runRegionDelayed(plugin, new Location(), record("later"), 2);
        // The third tick adds nothing, which shows that the delayed region task runs only once.
        tick(3);
        assertEquals(List.of(ran("now", 1, "region"), ran("later", 2, "region")), ran);
    }

    /** The timer cancels itself, through the handle it is given, on its second run. */
    @Test
    void entityTasksRunOnTheirTicks() {
        SchedulerCompat.runEntity(plugin, player, record("now"));
        SchedulerCompat.runEntity(plugin, player, record("with retired"), record("retired"));
        SchedulerCompat.runEntityDelayed(plugin, player, record("later"), record("retired"), 2);
        int[] runs = {0};
        SchedulerCompat.runEntityTimer(plugin, player, handle -> {
            record("timer").run();
            if (++runs[0] == 2) {
                handle.cancel();
            }
        }, null, 1, 2);
        // The live player never triggers "retired". The timer fires on ticks 1 and 3 and cancels
        // on its second run, so tick 5 adds nothing. On tick 1, entries keep the order in which
        // they were scheduled.
        tick(6);
        assertEquals(List.of(ran("now", 1, "entity"), ran("with retired", 1, "entity"), ran("timer", 1, "entity"),
                ran("later", 2, "entity"), ran("timer", 3, "entity")), ran);
    }

    @Test
    void playerTasksRunOnTheEntitySchedulerAndConsoleTasksOnTheGlobalOne() {
        SchedulerCompat.runPlayer(plugin, player, record("player"));
        SchedulerCompat.runPlayerDelayed(plugin, player, record("player later"), 2);
        SchedulerCompat.runSender(plugin, player, record("player sender"));
        SchedulerCompat.runSender(plugin, server.getConsoleSender(), record("console"));
        // runSender follows the sender's kind: the player's call lands on the entity scheduler and
        // the console's on the global one, all on tick 1.
        tick(2);
        assertEquals(List.of(ran("player", 1, "entity"), ran("player sender", 1, "entity"), ran("console", 1, "global"),
                ran("player later", 2, "entity")), ran);
    }

    @Test
    void asyncTasksRunOffTheTickingThread() throws InterruptedException {
        CountDownLatch fourRuns = new CountDownLatch(4);
        SchedulerCompat.runAsync(plugin, recordAsync(fourRuns));
        // One run of runAsync plus at least three timer runs open the latch.
        TaskHandle timer = SchedulerCompat.runAsyncTimer(plugin, recordAsync(fourRuns), 1, 1);
        assertTrue(tickUntil(fourRuns));
        timer.cancel();
        // Only the first four entries are compared, since the timer may run again before cancel()
        // takes effect.
        assertEquals(Collections.nCopies(4, scheduler("async")), ran.subList(0, 4));
    }

    @Test
    void cancelledTasksNeverRun() throws InterruptedException {
        List<TaskHandle> handles = List.of(
                SchedulerCompat.runGlobalDelayed(plugin, record("global"), 1),
                SchedulerCompat.runGlobalTimer(plugin, record("global timer"), 1, 1),
                SchedulerCompat.runRegionDelayed(plugin, new Location(), record("region"), 1),
                SchedulerCompat.runEntityDelayed(plugin, player, record("entity"), null, 1),
                SchedulerCompat.runEntityTimer(plugin, player, handle -> record("entity timer").run(), null, 1, 1),
                SchedulerCompat.runPlayerDelayed(plugin, player, record("player"), 1),
                SchedulerCompat.runAsyncTimer(plugin, record("async timer"), 1, 1));
        // Every handle is cancelled before any tick, so nothing is ever due to run.
        handles.forEach(TaskHandle::cancel);
        tick(3);
        // Allows wall-clock time for the async timer, which would otherwise run at least once
        // within 200 ms.
        Thread.sleep(200);
        assertEquals(List.of(), ran);
    }

    @Test
    void delaysAndPeriodsBelowOneTickCountAsOne() throws InterruptedException {
        CountDownLatch twice = new CountDownLatch(2);
        // A delay and period of 0 must still give a repeating timer: the latch needs two runs.
        TaskHandle async = SchedulerCompat.runAsyncTimer(plugin, recordAsync(twice), 0, 0);
        assertTrue(tickUntil(twice));
        async.cancel();
        assertEquals(List.of(scheduler("async"), scheduler("async")), ran.subList(0, 2));
        ran.clear();
        // tickUntil has already advanced the clock, so the expected ticks are counted from here.
        long start = server.currentTick();
        SchedulerCompat.runGlobalDelayed(plugin, record("delayed"), 0);
        SchedulerCompat.runGlobalTimer(plugin, record("global"), 0, 0);
        // Values of -1 count as 1, like the zeros above.
        SchedulerCompat.runEntityTimer(plugin, player, handle -> record("entity").run(), null, -1, -1);
        // Each task is first due on tick start + 1. The two timers come back on start + 2, and
        // "delayed" does not.
        tick(2);
        assertEquals(List.of(ran("delayed", start + 1, "global"), ran("global", start + 1, "global"),
                ran("entity", start + 1, "entity"), ran("global", start + 2, "global"), ran("entity", start + 2, "entity")), ran);
    }

    @Test
    void nullArgumentsThrowNamingThem() {
        Runnable action = () -> {};
        // Each call has a single null argument, and the message must be exactly that parameter's
        // name.
        assertEquals("plugin", assertThrows(NullPointerException.class,
                () -> SchedulerCompat.runGlobal(null, action)).getMessage());
        assertEquals("action", assertThrows(NullPointerException.class,
                () -> SchedulerCompat.runAsyncTimer(plugin, null, 1, 1)).getMessage());
        assertEquals("location", assertThrows(NullPointerException.class,
                () -> SchedulerCompat.runRegionDelayed(plugin, null, action, 1)).getMessage());
        // retired is null here too and is accepted, as elsewhere in these jobs, so only entity is
        // reported.
        assertEquals("entity", assertThrows(NullPointerException.class,
                () -> SchedulerCompat.runEntityTimer(plugin, null, handle -> {}, null, 1, 1)).getMessage());
    }
}
