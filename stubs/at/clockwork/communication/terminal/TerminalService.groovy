// Stand-in for the maker's communication library (not served by any registry): works out the
// relay and antenna settings a door decision needs. The settings are applied (and logged) by
// IO.addToSettings / Antenna.addToSettings, which stand in for the hardware.
package at.clockwork.communication.terminal

import at.clockwork.communication.terminal.hardwareComponent.IO

class TerminalService {

    static List<Integer> relays(def action) {
        switch (action) {
            case IO.RELAY1plus2: return [IO.RELAY1, IO.RELAY2]
            case IO.RELAY1plus2plus3plus4: return [IO.RELAY1, IO.RELAY2, IO.RELAY3, IO.RELAY4]
            case [IO.RELAY1, IO.RELAY2, IO.RELAY3, IO.RELAY4]: return [action as Integer]
            default: return []
        }
    }

    List accecptDoorOpeningIO(Terminal ioTerminal, long from, long time, def action) {
        log("accept door opening for ${time} ms, action ${action}", ioTerminal)
        relays(action).collect { [ioTerminal: ioTerminal, relay: it, set: true, timestamp: from] }
    }

    List denyDoorOpeningIO(Terminal ioTerminal, long from) {
        log("deny door opening", ioTerminal)
        []
    }

    List stopDoorOpeningIO(Terminal ioTerminal, long from, def action) {
        log("stop door opening, action ${action}", ioTerminal)
        relays(action).collect { [ioTerminal: ioTerminal, relay: it, set: false, timestamp: from] }
    }

    List accecptDoorOpeningAntenna(Terminal antennaTerminal, long from, long time) {
        log("accept signal for ${time} ms", antennaTerminal)
        [[antennaTerminal: antennaTerminal, set: true, timestamp: from]]
    }

    List denyDoorOpeningAntenna(Terminal antennaTerminal, long from) {
        log("deny signal", antennaTerminal)
        [[antennaTerminal: antennaTerminal, set: false, timestamp: from]]
    }

    void log(String text, Terminal terminal) {
        println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: terminal ${terminal?.id}: ${text}"
    }
}
