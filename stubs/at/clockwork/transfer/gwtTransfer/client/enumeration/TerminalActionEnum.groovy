// Stand-in for the maker's transfer library (not served by any registry): the constants this program names.
package at.clockwork.transfer.gwtTransfer.client.enumeration

enum TerminalActionEnum {
    OPEN_DOOR, OPEN_ENTRANCE, OPEN_EXIT
}
