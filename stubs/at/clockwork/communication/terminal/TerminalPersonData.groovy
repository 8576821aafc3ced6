// Stand-in for the maker's communication library (not served by any registry): the program only
// passes this type through the ICommunication interface.
package at.clockwork.communication.terminal

class TerminalPersonData {
}
