/*
 * Builds a RoomAntiPassBack from the map's ip and port entries, adds it to the terminal thread,
 * and always returns true.
 */
package at.clockwork.domain.service

import at.clockwork.domain.RoomAntiPassBack
import at.clockwork.thread.TerminalThread

public class RoomAntiPassBackService extends BaseDataService {

    static String filename = "SerializeRoomAntiPassBack"

    public static boolean save(TerminalThread terminalThread, Map parameterMap) {
        RoomAntiPassBack roomAntiPassBack = new RoomAntiPassBack()

        roomAntiPassBack.setIp(parameterMap.get("ip") as String)
        // port is cast directly to int, so the map must hold it as a number.
        roomAntiPassBack.setPort((int) parameterMap.get("port"))

        terminalThread.addRoomAntiPassBack(roomAntiPassBack)

        return true
    }
}
