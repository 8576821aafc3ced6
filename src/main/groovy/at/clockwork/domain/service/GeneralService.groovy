/*
 * Builds a General from the parameter map's unlocking time, week scheduler door id and hostname,
 * then hands it to the terminal thread with setGeneral; get reads back whatever the thread holds.
 */
package at.clockwork.domain.service

import at.clockwork.domain.General
import at.clockwork.thread.TerminalThread

public class GeneralService extends BaseDataService {

    static String filename = "SerializeGeneral"

    public static boolean save(TerminalThread terminalThread, Map parameterMap) {
        General general = new General()

        // The two ids are cast straight to int with no fallback, while hostname goes through as
        // String, so the map must carry numbers for both ids.
        general.setUnlockingTime((int) parameterMap.get("unlockingTime"))
        general.setWeekSchedulerDoorId((int) parameterMap.get("weekSchedulerDoorId"))
        general.setHostname(parameterMap.get("hostname") as String)

        terminalThread.setGeneral(general)

        return true
    }

    public static General get(TerminalThread terminalThread) {
        return terminalThread.getGeneral()
    }
}
