// Stand-in for Folia's RegionizedServer: SchedulerCompat only checks that the class exists. It is
// compiled apart and put on the class path only to run in Folia mode.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
