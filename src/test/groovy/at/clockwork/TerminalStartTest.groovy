package at.clockwork

import at.clockwork.thread.Watchdog
import org.junit.Test

import static at.clockwork.DoorTerminal.waitFor
import static org.junit.Assert.assertNull
import static org.junit.Assert.assertTrue

class TerminalStartTest {

    @Test
    void terminalThreadOfDoorZeroAcceptsOnPort8000() {
        DoorTerminal.start()

        Socket socket = null
        assertTrue(waitFor {
            try { socket = new Socket("127.0.0.1", 8000) } catch (IOException ignored) { }
            socket?.connected
        })
        socket.close()
    }

    @Test
    void watchdogDeviceIsNeitherOpenedNorFedOffProduction() {
        ClockworkTerminalRunner.environment = ClockworkTerminalRunner.ENVIRONMENT_PC
        Watchdog.setWatchdog()
        Watchdog.stopWatchdog()
        assertNull(ClockworkTerminalRunner.watchdog)
    }
}
