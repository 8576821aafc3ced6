// Stand-in for the maker's communication library (not served by any registry): one terminal model.
package at.clockwork.communication.terminal.phg

import at.clockwork.communication.terminal.Terminal

class TerminalPhg extends Terminal {
}
