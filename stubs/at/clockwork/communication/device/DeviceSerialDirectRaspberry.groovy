// Stand-in for the maker's communication library (not served by any registry).
package at.clockwork.communication.device

class DeviceSerialDirectRaspberry extends Device {
    String serialFilename
}
