package at.clockwork

import at.clockwork.thread.TerminalThread
import org.junit.Test

import static org.junit.Assert.assertTrue

class TerminalStartTest {

    @Test
    void terminalThreadOfDoorZeroAcceptsOnPort8000() {
        ClockworkTerminalRunner.environment = ClockworkTerminalRunner.ENVIRONMENT_PC
        ClockworkTerminalRunner.REBOOT_TIME_IN_MINUTES = -1
        TerminalThread terminalThread = new TerminalThread(0, 3)
        terminalThread.start()

        Socket socket = null
        for (int i = 0; i < 50 && !socket; i++) {
            try { socket = new Socket("127.0.0.1", 8000) } catch (IOException ignored) { sleep(100) }
        }
        assertTrue(socket?.connected)
        socket.close()
    }
}
