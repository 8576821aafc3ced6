/*
 * On the PC environment, setting and then stopping the watchdog must leave the runner's watchdog
 * field null.
 */
package at.clockwork

import at.clockwork.thread.Watchdog
import org.junit.Test

import static org.junit.Assert.assertNull

class WatchdogTest {

    @Test
    void watchdogDeviceIsNeitherOpenedNorFedOffProduction() {
        ClockworkTerminalRunner.environment = ClockworkTerminalRunner.ENVIRONMENT_PC
        Watchdog.setWatchdog()
        Watchdog.stopWatchdog()
        assertNull(ClockworkTerminalRunner.watchdog)
    }
}
