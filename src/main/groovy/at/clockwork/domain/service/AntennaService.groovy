/*
 * Builds an Antenna from the model enum in a field map and adds it to the given terminal thread.
 */
package at.clockwork.domain.service

import at.clockwork.domain.Antenna
import at.clockwork.thread.TerminalThread
import at.clockwork.transfer.gwtTransfer.client.enumeration.AntennaModelEnum

class AntennaService extends BaseDataService {
    static String filename = "SerializeAntenna"

    static boolean save(TerminalThread terminalThread, Map objMap) {
        Antenna antenna = new Antenna()
        antenna.antennaModelEnum = (AntennaModelEnum) objMap.get("antennaModelEnum")

        terminalThread.addAntenna(antenna)
        // Success is reported unconditionally; the add call's outcome is not checked.
        return true
    }
}
