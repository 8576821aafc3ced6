// Stand-in for the maker's transfer library (not served by any registry): the constants this program names.
package at.clockwork.transfer.gwtTransfer.client.enumeration

enum ChiploxPersonAccessScheduleEnum {
    GENERAL_ACCESS, INDIVIDUAL, NO_ACCESS, OFFICE_FUNCTION
}
