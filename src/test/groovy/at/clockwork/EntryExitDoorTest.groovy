/*
 * Checks entry and exit on door 0 through the online events that ApplicationServer records.
 * startServerAndDoor waits until the configuration has given the IO board two input definitions
 * and some identifications. Each test then clears the server's entered map and switches both
 * inputs off first. presented sends code 1001 at a reader and reports whether a new matching
 * online request arrived.
 */
package at.clockwork

import at.clockwork.applicationServer.ApplicationServer
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.thread.Communication
import at.clockwork.thread.TerminalThread
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

import static at.clockwork.DoorTerminal.waitFor
import static org.junit.Assert.assertTrue

/** Door 0 in configuration 25 (PHG entry and exit reader, chiplox IO board) in production, online. */
class EntryExitDoorTest {
    static TerminalThread terminalThread

    @BeforeClass
    static void startServerAndDoor() {
        ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT = 300
        ApplicationServer.start(18080, new File("stubs/applicationServer/configuration.json"))
        terminalThread = DoorTerminal.start(25, ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG)
        terminalThread.general.hostname = "http://localhost:18080"
        assertTrue(waitFor { terminalThread.onlineMode })
        assertTrue(ApplicationServer.typed("config"))
        // Two input definitions together with a non-empty identification list show that the
        // downloaded configuration has been applied.
        assertTrue(waitFor { terminalThread.firstIOTerminal.io.inputDefinitions.size() == 2 && terminalThread.identifications })
    }

    @Before
    void nobodyInsideAndInputsOff() {
        // entered is set by the server from VALID_ACCESS events, and the class shares one thread,
        // so this reset gives every test the same start.
        ApplicationServer.entered.clear()
        assertTrue(Communication.handleLine("input 1 0 0"))
        assertTrue(Communication.handleLine("input 1 1 0"))
    }

    /** Presents code 1001 at the reader and waits for the online event with the given type and entry flag. */
    static boolean presented(int reader, String type, String entry) {
        // Matches path, code, type and entry together; comparing counts before and after sending
        // ignores matches left by earlier calls.
        Closure<Integer> sent = { ApplicationServer.requests.count { it.path == "/clockworkHardwareV1Online" && it.dataMap.code == "1001" && it.dataMap.type == type && it.dataMap.entry == entry } }
        int before = sent()
        Communication.handleLine("code 1 ${reader} 1001")
        waitFor { sent() > before }
    }

    @Test
    void exitReaderLeavesSoThatAnEntryMayFollowButNotASecondEntry() {
        // Entry at reader 1 passes, a second entry is refused by anti pass back, exit at reader 2
        // passes with entry "0", and then a new entry passes again.
        assertTrue(presented(1, "VALID_ACCESS", "1"))
        assertTrue(presented(1, "INVALID_ACCESS_BECAUSE_ANTI_PASS_BACK", "1"))
        assertTrue(presented(2, "VALID_ACCESS", "0"))
        assertTrue(presented(1, "VALID_ACCESS", "1"))
    }

    @Test
    void inputsOfTheIoBoardSwitchTheAlarmSystemAndAntiPassBack() {
        // Input 1 set makes the entry fail because the alarm system is active. With input 1
        // cleared and input 0 set, two entries in a row both pass.
        assertTrue(Communication.handleLine("input 1 1 1"))
        assertTrue(presented(1, "INVALID_ACCESS_BECAUSE_ALARMSYSTEM_IS_ACTIVE", "1"))
        assertTrue(Communication.handleLine("input 1 1 0"))
        assertTrue(Communication.handleLine("input 1 0 1"))
        assertTrue(presented(1, "VALID_ACCESS", "1"))
        assertTrue(presented(1, "VALID_ACCESS", "1"))
    }

    @Test
    void aNotSetConditionActivatesTheAlarmSystemWhileItsInputIsClear() {
        IO io = terminalThread.firstIOTerminal.io
        List definitions = io.inputDefinitions
        // Appends a definition that maps INPUT1NOTSET to ALARMSYSTEM_IS_ACTIVATED, so clearing
        // input 0 activates the alarm system.
        io.inputDefinitions = definitions + [[(IO.INPUT1NOTSET): IO.ALARMSYSTEM_IS_ACTIVATED]]
        try {
            assertTrue(Communication.handleLine("input 1 0 0"))
            assertTrue(presented(1, "INVALID_ACCESS_BECAUSE_ALARMSYSTEM_IS_ACTIVE", "1"))
        } finally {
            // Restores the original two definitions so the shared IO board is unchanged for the
            // other tests.
            io.inputDefinitions = definitions
        }
    }
}
