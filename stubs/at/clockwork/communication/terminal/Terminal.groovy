// Stand-in for the maker's communication library (not served by any registry): a terminal of a
// device with its antenna (reader) and IO (relays, inputs), as this program builds and reads it.
package at.clockwork.communication.terminal

import at.clockwork.communication.device.Device
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.thread.ICommunication

class Terminal {
    long id
    int address
    String snr
    String description
    Uart uart
    int delayBeforeWriting
    Device device
    Antenna antenna
    IO io
    boolean inputDefinitionsChanged
    boolean outputDefinitionsChanged
    TerminalService terminalServiceInstance = new TerminalService()
    List<ICommunication> listeners = []

    void addCommunicationListener(ICommunication listener) {
        if (!listeners.contains(listener)) listeners << listener
    }
}
