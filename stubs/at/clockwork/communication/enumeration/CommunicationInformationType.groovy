// Stand-in for the maker's communication library (not served by any registry).
package at.clockwork.communication.enumeration

enum CommunicationInformationType {
    OK, ERROR
}
