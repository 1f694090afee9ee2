package win.pokedemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import win.pokedemo.SchedulerCompat.TaskHandle;

/**
 * Folia mode: the stand-in RegionizedServer is on the class path. Every task is checked against the
 * scheduler that ran it, so a call that silently took the Bukkit fallback fails.
 */
class FoliaModeTest extends SchedulerCompatJobs {
    @Override
    String scheduler(String folia) {
        return folia;
    }

    @Test
    void detectsFolia() {
        assertTrue(SchedulerCompat.isFolia());
    }

    @Test
    void retiredRunsWhenTheEntityIsRemovedBeforeItsTask() {
        SchedulerCompat.runEntity(plugin, player, record("now"), record("retired now"));
        SchedulerCompat.runEntityDelayed(plugin, player, record("later"), record("retired later"), 2);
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
        SchedulerCompat.runEntityDelayed(plugin, player, record("later"), record("retired"), 1).cancel();
        SchedulerCompat.runEntityTimer(plugin, player, handle -> record("timer").run(), record("retired"), 1, 1).cancel();
        tick(3);
        assertEquals(List.of("now@1 bukkit"), ran);
    }

    @Test
    void asyncTicksCountAsFiftyMilliseconds() throws InterruptedException {
        CountDownLatch twoRuns = new CountDownLatch(2);
        long start = System.nanoTime();
        TaskHandle timer = SchedulerCompat.runAsyncTimer(plugin, twoRuns::countDown, 4, 4);
        assertTrue(twoRuns.await(2, TimeUnit.SECONDS));
        timer.cancel();
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue(elapsed >= 400 && elapsed < 1500, elapsed + " ms");
    }
}
