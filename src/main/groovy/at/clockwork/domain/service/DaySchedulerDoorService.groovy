/*
 * Turns field maps into DaySchedulerDoor records held by a terminal thread and looks them up by
 * id.
 */
package at.clockwork.domain.service

import at.clockwork.domain.DaySchedulerDoor
import at.clockwork.thread.TerminalThread

class DaySchedulerDoorService extends BaseDataService {
    static String filename = "SerializeDaySchedulerDoor"

    static boolean save(TerminalThread terminalThread, Map objMap) {
        DaySchedulerDoor daySchedulerDoor = new DaySchedulerDoor()
        daySchedulerDoor.id = (int) objMap.get("id")
        daySchedulerDoor.daySchedulerDoor2Details = (List) objMap.get("daySchedulerDoor2Details")

        // Returns the thread's own result from the add, unlike the antenna and calendar services,
        // which return true.
        return terminalThread.addDaySchedulerDoor(daySchedulerDoor)
    }

    /**
     * Ids need not be unique: every matching record goes into a new list, which stays empty when
     * none match.
     */
    static List<DaySchedulerDoor> findAllById(TerminalThread terminalThread, int id) {
        List<DaySchedulerDoor> ret = []
        List<DaySchedulerDoor> daySchedulerDoors = terminalThread.daySchedulerDoors
        daySchedulerDoors.each { daySchedulerDoor ->
            if (daySchedulerDoor.id == id) {
                ret.add(daySchedulerDoor)
            }
        }
        return ret
    }
}
