// Stand-in for the maker's communication library (not served by any registry): one terminal model.
package at.clockwork.communication.terminal.other

import at.clockwork.communication.terminal.Terminal

class TerminalAperio extends Terminal {
}
