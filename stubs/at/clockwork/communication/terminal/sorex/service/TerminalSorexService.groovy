// Stand-in for the maker's communication library (not served by any registry): the commands this
// program sends to a Sorex reader, recorded as processes since there is no reader.
package at.clockwork.communication.terminal.sorex.service

import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.process.SorexCommunicationProcess

class TerminalSorexService {
    SorexCommunicationProcess setAESKey(Terminal terminal, int terminalOffset, String aesKey, String authenticationKey) {
        new SorexCommunicationProcess(terminal: terminal, command: "setAESKey", parameters: [terminalOffset, aesKey, authenticationKey]).log()
    }

    SorexCommunicationProcess requestAuthentication(Terminal terminal, String challenge) {
        new SorexCommunicationProcess(terminal: terminal, command: "requestAuthentication", parameters: [challenge]).log()
    }

    SorexCommunicationProcess setName(Terminal terminal, String name, boolean save) {
        new SorexCommunicationProcess(terminal: terminal, command: "setName", parameters: [name, save]).log()
    }
}
