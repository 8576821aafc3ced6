/*
 * Runs terminal 0 against ApplicationServer on loopback port 18080 and checks the requests the
 * server records, along with the terminal's files and fields. The thread starts without a
 * hostname, stores its STARTUP event offline and only then gets the server address. online waits
 * for onlineMode before each test. Lines typed into the server are queued and reach the terminal
 * with the next keep-alive answer.
 */
package at.clockwork

import at.clockwork.applicationServer.ApplicationServer
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.thread.Communication
import at.clockwork.thread.TerminalThread
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

import static at.clockwork.DoorTerminal.waitFor
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

/** Door 0 linked over WebSocket to the application server stand-in on loopback. */
class WebSocketLinkTest {
    static TerminalThread terminalThread
    static Terminal terminal

    @BeforeClass
    static void startServerAndDoor() {
        ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT = 300
        ApplicationServer.start(18080, new File("stubs/applicationServer/configuration.json"))
        terminalThread = DoorTerminal.start()
        terminal = terminalThread.getFirstIOTerminal()
        // Waiting for the stored STARTUP event before setting the hostname makes sure it was saved
        // offline, ready to be sent as a batch.
        assertTrue(DoorTerminal.eventSaved(/;\d+;STARTUP;false/))
        terminalThread.general.hostname = "http://localhost:18080"
    }

    @Before
    void online() {
        assertTrue(waitFor { terminalThread.onlineMode })
    }

    static boolean received(String path, Closure condition) {
        // Searches every recorded request, so a match left by an earlier test also counts.
        waitFor { ApplicationServer.requests.any { it.path == path && condition(it.dataMap) } }
    }

    /** Whether another keep-alive request arrives. */
    static boolean keepsAlive() {
        Closure<Integer> keepAlives = { ApplicationServer.requests.count { it.path == "/clockworkHardwareV1KeepAlive" } }
        // Only a keep-alive that arrives after this count proves the link is still running.
        int before = keepAlives()
        waitFor { keepAlives() > before }
    }

    static int relayOneSet() {
        // Callers compare this count before and after an action to see a new opening of relay 1.
        terminal.io.settings.count { it.relay == 1 && it.set }
    }

    @Test
    void keepsAliveAndSendsTheEventsStoredOfflineAsBatch() {
        assertTrue(received("/clockworkHardwareV1Batch") { it.type == "STARTUP" })
        // Once the batch is accepted, the events file is expected to be gone.
        assertTrue(waitFor { !DoorTerminal.events.exists() })
        assertTrue(keepsAlive())
    }

    @Test
    void downloadedConfigurationIsStoredAndItsCodeOpensOnlineButNotTwiceAtTheEntrance() {
        assertTrue(ApplicationServer.typed("config"))
        assertTrue(waitFor { terminalThread.identifications*.code.containsAll(["1001", "1002"]) })
        // The downloaded identifications must also be written to the Serialize file of terminal 0.
        assertTrue(waitFor { new File(DoorTerminal.dataFolder, "SerializeIdentification-0").exists() })

        int opened = relayOneSet()
        // With anti pass back on, the first 1001 is an entry that opens relay 1, and the second
        // 1001 is refused.
        terminalThread.antiPassBack = true
        Communication.handleLine("code 1 1 1001")
        assertTrue(received("/clockworkHardwareV1Online") { it.code == "1001" && it.type == "VALID_ACCESS" && it.entry == "1" })
        assertTrue(waitFor { relayOneSet() > opened })
        Communication.handleLine("code 1 1 1001")
        assertTrue(received("/clockworkHardwareV1Online") { it.code == "1001" && it.type == "INVALID_ACCESS_BECAUSE_ANTI_PASS_BACK" })
        terminalThread.antiPassBack = false
        Communication.handleLine("code 1 1 1002")
        assertTrue(received("/clockworkHardwareV1Online") { it.code == "1002" && it.type == "OUTSIDE_OF_AUTHORITY" })
        // Online events must not be written to the events file: either the file is absent or it
        // holds no "100", which covers both 1001 and 1002.
        assertTrue(!DoorTerminal.events.exists() || !DoorTerminal.events.text.contains("100"))
    }

    @Test
    void pushedModeTerminalActionAndAesKeyOrderChangeTheTerminal() {
        assertTrue(ApplicationServer.typed("mode generallyOpen"))
        assertTrue(waitFor { terminalThread.mode == TerminalThread.GENERALLY_OPEN_MODE })
        assertTrue(ApplicationServer.typed("mode normal"))
        assertTrue(waitFor { terminalThread.mode == TerminalThread.NORMAL_MODE })

        int opened = relayOneSet()
        assertTrue(ApplicationServer.typed("action OPEN_DOOR"))
        assertTrue(waitFor { relayOneSet() > opened })

        assertTrue(ApplicationServer.typed("aesKey"))
        File aesKey = new File(DoorTerminal.dataFolder, "aesKey-0")
        // The stored key must be exactly 16 digits once the aesKey order has been handled.
        assertTrue(waitFor { aesKey.exists() && aesKey.text.trim() ==~ /\d{16}/ })
    }

    @Test
    void firmwareIsFetchedAndAWrongMd5StopsTheUpdateAndDropsTheFile() {
        File folder = File.createTempDir()
        new File(folder, "update.bin").text = "firmware"
        ApplicationServer.firmwareFolder = folder
        File target = new File(DoorTerminal.dataFolder, "update/update.bin")
        // Removing an earlier copy makes the final check meaningful.
        target.delete()
        // The md5 "0" cannot match the file. The download happens, and a further keep-alive shows
        // the terminal still runs without keeping the file.
        assertTrue(ApplicationServer.typed("firmware update.bin 0"))
        assertTrue(received("/firmware/update.bin") { true })
        assertTrue(keepsAlive())
        assertFalse(target.exists())
    }
}
