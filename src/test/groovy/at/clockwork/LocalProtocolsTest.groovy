/*
 * Opens plain TCP sockets to the communication port of terminal 0 and to the port beside it. It
 * writes protocol bytes and reads the answers byte by byte until each matches a pattern. startDoor
 * has to run first, because the listening threads belong to the started terminal.
 */
package at.clockwork

import org.junit.BeforeClass
import org.junit.Test

import static at.clockwork.DoorTerminal.waitFor
import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

class LocalProtocolsTest {

    @BeforeClass
    static void startDoor() {
        DoorTerminal.start()
    }

    /**
     * Retries for up to ten seconds, since the server threads start on their own schedule; reads
     * then time out after five seconds.
     */
    static Socket connect(int port) {
        Socket socket = null
        assertTrue(waitFor {
            try { socket = new Socket("127.0.0.1", port) } catch (IOException ignored) { }
            socket?.connected
        })
        socket.soTimeout = 5000
        socket
    }

    /** Reads until the answer so far matches the pattern; a missing answer runs into the socket timeout. */
    static boolean answers(Socket socket, String pattern) {
        StringBuilder answer = new StringBuilder()
        // The match is tested before each read, so the loop consumes exactly the bytes of one
        // answer and leaves the rest for the next call.
        for (int c; !(answer.toString() ==~ pattern); answer.append((char) c)) {
            // End of stream returns false; a stalled read throws instead, once the socket timeout
            // runs out.
            if ((c = socket.inputStream.read()) < 0) return false
        }
        true
    }

    @Test
    void communicationHandlingAnswersFramedCommandsAndRefusesAFrameWithoutStx() {
        // 8000 is portBase plus terminal offset 0 times 2.
        Socket socket = connect(8000)
        socket.outputStream.write("\u0002\u000204\u0003".bytes)
        assertTrue(answers(socket, /\u0002{3}\d{17}\u0003{3}/))
        socket.outputStream.write("XX04\u0003".bytes)
        assertTrue(answers(socket, /\u0002{3}NAK\u0003{3}/))
        socket.close()
    }

    @Test
    void extendedHandlingAnswersItsLineCommandsAndNamesAnUnknownOne() {
        // 8001 is the odd port beside the communication port.
        Socket socket = connect(8001)
        socket.outputStream.write("getDate\r\n".bytes)
        assertTrue(answers(socket, /\r\nDATE:\r\ndate=[\d-]+ [\d:.]+\r\n/))
        socket.outputStream.write("getSomething\r\n".bytes)
        assertTrue(answers(socket, /command getSomething\r\n is unknown}\r\n/))
        socket.close()
    }

    @Test
    void extendedHandlingSavesTheEntranceStateOfAnotherTerminalOnceAndTakesTheNextCommand() {
        Socket socket = connect(8001)
        // Sent without a line ending; the getDate answer that follows shows the handler still
        // reads the next command.
        socket.outputStream.write("roomAntiPassBack;4242;1700000000000;true".bytes)
        assertTrue(DoorTerminal.eventSaved(/4242;\d+;SET_ENTRANCE_STATE_BY_OTHER_TERMINAL;true/))
        socket.outputStream.write("getDate\r\n".bytes)
        assertTrue(answers(socket, /\r\nDATE:\r\ndate=[\d-]+ [\d:.]+\r\n/))
        // Exactly one record with code 4242 proves the state was saved only once.
        assertEquals(1, DoorTerminal.events.readLines().count { it.startsWith("4242;") })
        socket.close()
    }
}
