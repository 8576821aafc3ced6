// Stand-in for the maker's communication library (not served by any registry): a Sorex reader command.
package at.clockwork.communication.terminal.process

class SorexCommunicationProcess extends TerminalCommunicationProcess {
}
