// Stand-in for the maker's communication library (not served by any registry): a device with its
// terminals and listeners, as this program builds and reads it.
package at.clockwork.communication.device

import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.thread.ICommunication

class Device {
    long id
    String name
    String description
    int triggerTimeout
    int triggerStartDelay
    int cyclePolling
    String customCoding
    List terminals = []
    List<ICommunication> listeners = []

    void addCommunicationListener(ICommunication listener) {
        if (!listeners.contains(listener)) listeners << listener
    }

    List getAntennaTerminals() { terminals.findAll { Terminal t -> t.antenna } }

    List getIOTerminals() { terminals.findAll { Terminal t -> t.io } }

    void initNextActions() { terminals.each { Terminal t -> t.terminalServiceInstance.log("initNextActions", t) } }
}
