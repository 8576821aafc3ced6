package at.clockwork

import org.junit.Test

import static at.clockwork.DoorTerminal.waitFor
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
}
