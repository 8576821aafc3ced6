// Stand-in for the maker's network library (not served by any registry): the machine's addresses
// and MAC address, read through java.net.NetworkInterface.
package at.clockwork.terminal.util.network

class NetworkUtil {
    static List<InetAddress> getIPAddresses() {
        Collections.list(NetworkInterface.getNetworkInterfaces())
                .findAll { it.up && !it.loopback }
                .collectMany { Collections.list(it.inetAddresses) }
                .findAll { it instanceof Inet4Address } as List<InetAddress>
    }

    static String getMacAddress(InetAddress inetAddress) {
        byte[] mac = NetworkInterface.getByInetAddress(inetAddress)?.hardwareAddress
        mac ? mac.collect { String.format("%02X", it) }.join(":") : ""
    }
}
