// Stand-in for the maker's communication library (not served by any registry): the record of one
// command sent to a reader. Without a reader the command is only recorded and logged.
package at.clockwork.communication.terminal.process

import at.clockwork.communication.terminal.Terminal

class TerminalCommunicationProcess {
    Terminal terminal
    String command
    List parameters = []
    Date created = new Date()

    TerminalCommunicationProcess log() {
        println "${created.format('yyyy-MM-dd HH:mm:ss.SSS')}: terminal ${terminal?.id}: ${command} ${parameters}"
        this
    }
}
