/*
 * Runs the shared jobs with the name each task gets in Bukkit mode, and adds checks that hold only
 * without Folia.
 */
package win.pokedemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Bukkit mode: no RegionizedServer on the class path, so every task goes to the Bukkit scheduler. */
class BukkitModeTest extends SchedulerCompatJobs {
    @Override
    String scheduler(String folia) {
        // Any Folia scheduler name but async maps to plain bukkit, and async maps to bukkit-async.
        return folia.equals("async") ? "bukkit-async" : "bukkit";
    }

    @Test
    void detectsNoFolia() {
        assertFalse(SchedulerCompat.isFolia());
    }

    @Test
    void retiredIsNeverCalled() {
        // The player is removed first, yet both actions still run on tick 1 and neither retired
        // callback runs.
        player.remove();
        SchedulerCompat.runEntity(plugin, player, record("now"), record("retired"));
        SchedulerCompat.runEntityDelayed(plugin, player, record("later"), record("retired"), 1);
        tick(1);
        assertEquals(List.of(ran("now", 1, "entity"), ran("later", 1, "entity")), ran);
    }
}
