// Stand-in for the maker's communication library (not served by any registry). The real class
// polls readers, relays and inputs of a device; this one has no hardware: it keeps the listeners'
// heartbeat going and reads the events a device would report from standard input, one a line:
//   code <terminalId> <antennaSerialOrIndex> <code> [pincode]   -> savePolling(...)
//   input <terminalId> <pin> <0|1>                             -> saveInputState(...)
package at.clockwork.communication.thread

import at.clockwork.communication.device.Device
import at.clockwork.communication.terminal.Terminal

class Communication {
    static List<ICommunication> listeners = Collections.synchronizedList([])
    static List<Device> devices = Collections.synchronizedList([])
    static Thread inputReader
    static long heartbeatMillis = 1000

    static void addCommunicationListener(ICommunication listener) {
        if (!listeners.contains(listener)) listeners << listener
    }

    void init(String name, Device device) {
        devices << device
        Thread.startDaemon(name) {
            while (true) {
                (listeners + device.listeners + device.terminals*.listeners.flatten()).unique().each { ICommunication listener -> listener.heartbeat() }
                Thread.sleep(heartbeatMillis)
            }
        }
        synchronized (Communication) {
            if (!inputReader) inputReader = Thread.startDaemon("$name-stdin") { readLines(System.in.newReader()) }
        }
    }

    static void readLines(Reader reader) {
        reader.eachLine { String line -> handleLine(line) }
    }

    static boolean handleLine(String line) {
        List<String> words = line.trim().split(/\s+/) as List
        Terminal terminal = devices*.terminals.flatten().find { Terminal t -> words.size() > 1 && "${t.id}" == words[1] }
        if (!terminal) return false
        List<ICommunication> targets = (terminal.listeners + terminal.device?.listeners).findAll().unique()
        if (words[0] == "code" && words.size() >= 4) {
            def antenna = terminal.antenna
            targets.each { it.savePolling(terminal, antenna, words[3].bytes, words.size() > 4 ? words[4].bytes : null, 0) }
            return true
        }
        if (words[0] == "input" && words.size() == 4) {
            targets.each { it.saveInputState(terminal.id, terminal.io, words[2] as Integer, words[3] as Integer) }
            return true
        }
        return false
    }
}
