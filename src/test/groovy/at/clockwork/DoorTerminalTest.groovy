/*
 * Sends text lines such as "code 1 1 1234" through Communication.handleLine and checks the results
 * in the events file, the IO terminal's settings and the terminal thread's fields. startDoor runs
 * once for the class, so every test shares one running thread and one events file. The persons and
 * identifications it saves are what the code tests depend on.
 */
package at.clockwork

import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.thread.Communication
import at.clockwork.domain.WeekSchedulerDoor
import at.clockwork.domain.WeekSchedulerPersonItem
import at.clockwork.domain.service.IdentificationService
import at.clockwork.domain.service.WeekSchedulerDoorService
import at.clockwork.domain.service.WeekSchedulerPersonService
import at.clockwork.thread.TerminalThread
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxPersonAccessScheduleEnum
import org.junit.BeforeClass
import org.junit.Test

import static at.clockwork.DoorTerminal.eventSaved
import static at.clockwork.DoorTerminal.waitFor
import static org.junit.Assert.*

class DoorTerminalTest {
    static TerminalThread terminalThread
    static Terminal terminal

    @BeforeClass
    static void startDoor() {
        terminalThread = DoorTerminal.start()
        terminal = terminalThread.getFirstIOTerminal()
        // withDefault { 0 } makes any key the save reads but the map lacks come back as 0 instead
        // of null.
        WeekSchedulerPersonService.save(terminalThread, [id: 1, chiploxPersonAccessScheduleEnum: ChiploxPersonAccessScheduleEnum.GENERAL_ACCESS].withDefault { 0 })
        // Code 1234 belongs to person 1 with general access; code 5555 belongs to person 2, whose
        // NO_ACCESS schedule is saved only after this identification.
        IdentificationService.save(terminalThread, [code: "1234", weekSchedulerPersonList: [new WeekSchedulerPersonItem(weekSchedulerPersonId: 1)]])
        IdentificationService.save(terminalThread, [code: "5555", weekSchedulerPersonList: [new WeekSchedulerPersonItem(weekSchedulerPersonId: 2)]])
        WeekSchedulerPersonService.save(terminalThread, [id: 2, chiploxPersonAccessScheduleEnum: ChiploxPersonAccessScheduleEnum.NO_ACCESS].withDefault { 0 })
    }

    @Test
    void heartbeatOfTheDeviceReachesTheTerminalThread() {
        assertTrue(waitFor { terminalThread.heartbeatCommunicationCounter > 0 })
    }

    @Test
    void knownCodeOpensTheDoorAndSavesValidAccess() {
        assertTrue(Communication.handleLine("code 1 1 1234"))
        assertTrue(eventSaved(/1234;\d+;VALID_ACCESS;true/))
        // The relay result is read from the IO terminal's settings list, where an entry for relay
        // 1 with set true stands for an opened door.
        assertTrue(waitFor { terminal.io.settings.any { it.relay == 1 && it.set } })
    }

    @Test
    void unknownCodeAndCodeWithoutAccessAreDeniedWithTheirEventsAndAPincodeIsNotLogged() {
        // The count is taken before the denied codes, so the closing equality shows that neither
        // code added a set entry, whatever earlier tests left behind.
        int opened = terminal.io.settings.count { it.set }
        // The fourth word is sent as a pincode; the last assertion checks that it never reaches
        // the file read there.
        assertTrue(Communication.handleLine("code 1 1 9999 secretPin"))
        assertTrue(Communication.handleLine("code 1 1 5555"))
        assertTrue(eventSaved(/9999;\d+;INVALID_ACCESS;true/))
        assertTrue(eventSaved(/5555;\d+;OUTSIDE_OF_AUTHORITY;true/))
        assertEquals(opened, terminal.io.settings.count { it.set })
        assertFalse(new File("/home/user/nextCloudClockwork/Development/config/clockworkTerminal/cwterminal").text.contains("secretPin"))
    }

    @Test
    void doorWeekScheduleKeepsTheDayScheduleOfEachWeekday() {
        Map days = [mondayId: 1, tuesdayId: 2, wednesdayId: 3, thursdayId: 4, fridayId: 5, saturdayId: 6, sundayId: 7]
        // The + merge puts the weekday ids into the record, and id 9 makes the saved schedule easy
        // to find among others.
        WeekSchedulerDoorService.save(terminalThread, ([id: 9, startDate: null, endDate: null] + days).withDefault { 0 })
        WeekSchedulerDoor weekSchedulerDoor = terminalThread.weekSchedulerDoors.find { it.id == 9 }
        // weekSchedulerDoor[day] reads each property by its name, so for example thursdayId must
        // still hold 4 after the save.
        days.each { day, id -> assertEquals(id, weekSchedulerDoor[day]) }
    }

    @Test
    void inputChangeSavesItsEventAndBit() {
        assertTrue(Communication.handleLine("input 1 0 1"))
        assertTrue(waitFor { terminalThread.inputBits[0] == true })
        // The pattern leaves the first field empty, so the INPUT_STATE record carries no code.
        assertTrue(eventSaved(/;\d+;INPUT_STATE;false/))
    }

    @Test
    void everyMinuteActionAppliesTheGenerallyOpenMode() {
        terminalThread.mode = TerminalThread.GENERALLY_OPEN_MODE
        // The every-minute action is only queued here, so waitFor polls generalOpen until the
        // thread has run it.
        ClockworkTerminalRunner.addEveryMinuteActionToEveryTerminalThread()
        assertTrue(waitFor { terminalThread.generalOpen })
        // The mode goes back to NORMAL_MODE and the flag must clear again, so later tests start
        // with the door not generally open.
        terminalThread.mode = TerminalThread.NORMAL_MODE
        ClockworkTerminalRunner.addEveryMinuteActionToEveryTerminalThread()
        assertTrue(waitFor { !terminalThread.generalOpen })
    }
}
