// Stand-in for the maker's communication library (not served by any registry): serial line settings.
package at.clockwork.communication.terminal

class Uart {
    int baudrate
    int databits
    int stopbits
    String parity
}
