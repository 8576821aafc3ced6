/*
 * Shared setup for the door tests. start wipes the saved state of terminal 0 and registers a new
 * running terminal thread with the runner. waitFor and eventSaved poll for results that other
 * threads produce later.
 */
package at.clockwork

import at.clockwork.domain.service.HardwareComponentService
import at.clockwork.thread.TerminalThread

/** Starts door 0 as the runner joins it (on a PC, firmware configuration 3, unless given), on clean data. */
class DoorTerminal {
    static File dataFolder = new File("/var/lib/clockwork")
    static File events = new File(dataFolder, "events-0")

    static TerminalThread start(int firmwareConfiguration = 3, int environment = ClockworkTerminalRunner.ENVIRONMENT_PC) {
        ClockworkTerminalRunner.environment = environment
        ClockworkTerminalRunner.REBOOT_TIME_IN_MINUTES = -1
        dataFolder.mkdirs()
        // Only files ending in -0 are removed, and only those named events or aesKey or starting
        // with Serialize, so other terminal numbers keep their data.
        dataFolder.listFiles().findAll { it.name ==~ /(Serialize\w+|events|aesKey)-0/ }*.delete()
        TerminalThread terminalThread = new TerminalThread(0, firmwareConfiguration)
        terminalThread.start()
        ClockworkTerminalRunner.terminalThreads += terminalThread
        ClockworkTerminalRunner.addToHeartbeatThreads(terminalThread)
        HardwareComponentService.startHardwareComponents(terminalThread)
        terminalThread
    }

    /**
     * Polls up to 100 times with 100 ms pauses, which gives about ten seconds; the first truthy
     * result returns true at once.
     */
    static boolean waitFor(Closure condition) {
        for (int i = 0; i < 100; i++) {
            if (condition()) return true
            sleep(100)
        }
        false
    }

    static boolean eventSaved(String pattern) {
        // ==~ must match the whole line, so the pattern has to cover an entire event record.
        waitFor { events.exists() && events.readLines().any { it ==~ pattern } }
    }
}
