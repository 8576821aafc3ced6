/*
 * Serializable endpoint pairing an ip string with a port integer.
 */
package at.clockwork.domain

class RoomAntiPassBack implements Serializable {
    String ip = ''
    int port = 0
}
