// Stand-in for the maker's communication library (not served by any registry). The real class
// polls readers, relays and inputs of a device; this one has no hardware: it keeps the listeners'
// heartbeat going and reads the events a device would report from standard input, one a line:
//   code <terminalId> <reader> <code> [pincode]   -> savePolling(...) of the reader-th terminal with
//                                                   that id and an antenna, in the order the devices started
//   input <terminalId> <pin> <0|1>               -> saveInputState(...) of the terminal with that id and an IO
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
        List<Terminal> terminals = devices*.terminals.flatten().findAll { Terminal t -> words.size() > 1 && "${t.id}" == words[1] }
        if (words[0] == "code" && words.size() in [4, 5] && words[2].isInteger() && (words[2] as int) > 0) {
            Terminal terminal = terminals.findAll { Terminal t -> t.antenna }[(words[2] as int) - 1]
            listenersOf(terminal).each { it.savePolling(terminal, terminal.antenna, words[3].bytes, words.size() > 4 ? words[4].bytes : null, 0) }
            return terminal != null
        }
        if (words[0] == "input" && words.size() == 4 && words[2].isInteger() && words[3].isInteger()) {
            Terminal terminal = terminals.find { Terminal t -> t.io }
            listenersOf(terminal).each { it.saveInputState(terminal.id, terminal.io, words[2] as Integer, words[3] as Integer) }
            return terminal != null
        }
        return false
    }

    static List<ICommunication> listenersOf(Terminal terminal) {
        terminal ? (terminal.listeners + terminal.device?.listeners).findAll().unique() : []
    }
}
