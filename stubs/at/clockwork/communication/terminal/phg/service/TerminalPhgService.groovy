// Stand-in for the maker's communication library (not served by any registry): a script line sent
// to a PHG reader, recorded as a process since there is no reader.
package at.clockwork.communication.terminal.phg.service

import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess

class TerminalPhgService {
    TerminalCommunicationProcess sendCommand(Terminal terminal, TerminalCommand terminalCommand, String script) {
        new TerminalCommunicationProcess(terminal: terminal, command: "sendCommand", parameters: [script]).log()
    }
}
