/*
 * Builds DaySchedulerPerson records from field maps, stores them on a terminal thread and finds
 * them by id.
 */
package at.clockwork.domain.service

import at.clockwork.domain.DaySchedulerPerson
import at.clockwork.thread.TerminalThread

class DaySchedulerPersonService extends BaseDataService {
    static String filename = "SerializeDaySchedulerPerson"

    static boolean save(TerminalThread terminalThread, Map objMap) {
        DaySchedulerPerson daySchedulerPerson = new DaySchedulerPerson()
        daySchedulerPerson.id = (int) objMap.get("id")
        daySchedulerPerson.daySchedulerPerson2Details = (List) objMap.get("daySchedulerPerson2Details")

        // Returns whatever the thread's add method reports instead of a fixed true.
        return terminalThread.addDaySchedulerPerson(daySchedulerPerson)
    }

    /**
     * Scans the thread's whole list and returns a fresh list of every record with the given id,
     * possibly several, or an empty list when none match.
     */
    static List<DaySchedulerPerson> findAllById(TerminalThread terminalThread, int id) {
        List<DaySchedulerPerson> ret = []
        List<DaySchedulerPerson> daySchedulerPersons = terminalThread.daySchedulerPersons
        daySchedulerPersons.each { daySchedulerPerson ->
            if (daySchedulerPerson.id == id) {
                ret.add(daySchedulerPerson)
            }
        }
        return ret
    }
}
