/*
 * Checks that a terminal in firmware configuration 0 goes online. It also checks that, once its
 * configuration is changed to list one SOREX antenna, it loads the identifications from that
 * configuration.
 */
package at.clockwork

import at.clockwork.applicationServer.ApplicationServer
import at.clockwork.thread.TerminalThread
import org.junit.Test

import static at.clockwork.DoorTerminal.waitFor
import static org.junit.Assert.assertTrue

/** Door 0 in a firmware configuration that builds no devices, online against the server stand-in. */
class DoorWithoutDevicesTest {

    @Test
    void downloadedConfigurationWithASorexAntennaLoadsItsIdentifications() {
        ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT = 300
        // The edited configuration goes to a temporary file, so the checked-in JSON stays
        // unchanged.
        File configuration = File.createTempFile("configuration", ".json")
        configuration.text = new File("stubs/applicationServer/configuration.json").text.replace('"antennas": []', '"antennas": [{"antennaModelEnum": "SOREX"}]')
        ApplicationServer.start(18080, configuration)
        TerminalThread terminalThread = DoorTerminal.start(0)
        // The hostname is set only after start. The config line is queued after onlineMode and
        // arrives with the next keep-alive answer.
        terminalThread.general.hostname = "http://localhost:18080"
        assertTrue(waitFor { terminalThread.onlineMode })
        assertTrue(ApplicationServer.typed("config"))
        assertTrue(waitFor { terminalThread.identifications*.code.containsAll(["1001", "1002"]) })
    }
}
