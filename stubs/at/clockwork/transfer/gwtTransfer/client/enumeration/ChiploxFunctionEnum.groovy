// Stand-in for the maker's transfer library (not served by any registry): the constants this program names.
package at.clockwork.transfer.gwtTransfer.client.enumeration

enum ChiploxFunctionEnum {
    ACTIVATE_ALARMSYSTEM, ACTIVATE_FUNCTION_1, ACTIVATE_FUNCTION_2, DEACTIVATE_ALARMSYSTEM, GENERAL_OPEN, OPEN_DOOR, OPEN_ENTRANCE, OPEN_EXIT
}
