// Stand-in for the maker's communication library (not served by any registry): the listener a
// device reports to. Only the members this program implements and calls.
package at.clockwork.communication.thread

import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO

interface ICommunication {
    byte[] getLastBookingInformation(long terminalId)
    List<TerminalCommunication> getTerminalCommunicationList(long terminalId)
    List<TerminalCommunication> getTerminalCommunicationListImmediate(long terminalId)
    void heartbeat()
    boolean isUpdateableImmediate(long terminalId)
    void log(Map map)
    boolean removeTerminalCommunication(TerminalCommunication terminalCommunication)
    boolean saveAndRemoveTerminalCommunication(TerminalCommunication terminalCommunication)
    boolean saveDoorStateEvent(DoorStateEvent doorStateEvent)
    boolean saveEventBaseData(long terminalId, byte... data)
    boolean saveEventBaseData(long terminalId, byte[] data, String text)
    boolean saveEventBaseData(long terminalId, byte[] data, byte... data2)
    boolean saveEventBaseDataByDevice(long deviceId, byte... data)
    boolean saveInputState(long terminalId, IO io, Integer inputState)
    boolean saveInputState(long terminalId, IO io, Integer pin, Integer inputState)
    boolean savePolling(Terminal terminal, Antenna antenna, byte[] code, byte[] pincode, int identificationTypeId)
    boolean saveEvent(Terminal terminal, Map map)
    boolean saveListen(Terminal terminal, Map map)
    boolean savePresenceAbsenceData(long deviceId, Identification identification, long terminalId, boolean presence)
    boolean setLastBookingInformation(long terminalId, byte... data)
    boolean addTerminalCommunication(TerminalCommunication terminalCommunication)
    TerminalBalanceData getTerminalBalanceData(long terminalId, Identification identification)
    TerminalPersonData getTerminalPersonData(long terminalId, Identification identification)
    boolean removePersonAccessScheduleMapping(long terminalId)
    String getLastBookingIdByDevice(long deviceId)
    boolean setLastBookingIdByDevice(long deviceId, String lastBookingId)
    TerminalData getTerminalDataFromTerminal(long terminalId)
    List<TerminalData> getTerminalDataListFromDevice(long deviceId)
    boolean addPersonAccessScheduleMapping(long terminalId, long personId, String code, List<Long> accessScheduleIds)
}
