/*
 * Starts one Communication for each device that ClockworkTerminalRunner.getDevices returns. It
 * logs each device's class name, and also the serial filename when the device is a
 * DeviceSerialDirectRaspberry. Each device gets a name made of "device" and a running counter. The
 * counter is kept in the static deviceId, so a later call continues the numbering where the
 * previous one stopped. When init throws, the error is logged and the loop carries on with the
 * next device.
 */
package at.clockwork.domain.service

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.communication.device.Device
import at.clockwork.communication.device.DeviceSerialDirectRaspberry
import at.clockwork.communication.thread.Communication
import at.clockwork.communication.thread.ICommunication

public class HardwareComponentService extends BaseDataService {

    static String filename = "SerializeHardwareComponent"

    static int deviceId = 0

    public static void startHardwareComponents(ICommunication iCommunication) {
        ClockworkTerminalRunner.printToFile("start deviceServices")
        int dummyDeviceId = deviceId
        Device device

        ClockworkTerminalRunner.getDevices().each {
            device = it

            if (device instanceof DeviceSerialDirectRaspberry) {
                ClockworkTerminalRunner.printToFile("start deviceService: " + device.getClass().getName() + " / " + ((DeviceSerialDirectRaspberry) device).getSerialFilename())
            } else {
                ClockworkTerminalRunner.printToFile("start deviceService: " + device.getClass().getName())
            }

            // Post-increment: starting from deviceId 2, the first device is named "device2", the
            // second "device3", and the local counter ends at 4.
            String sDevice = "device" + dummyDeviceId++

            try {
                Communication communication = new Communication()
                Communication.addCommunicationListener(iCommunication)
                communication.init(sDevice, device)
            } catch (Exception exception) {
                ClockworkTerminalRunner.printToFile("Fehler bei communication.init")
            }
        }
        // Writes the advanced counter back only after every device has been tried.
        deviceId = dummyDeviceId
    }
}
