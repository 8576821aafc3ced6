/*
 * Performs a firmware update by downloading five jar files from a base URL into the update
 * directory, one after another, and then running a reboot command. Only a malformed URL or an I/O
 * error is caught. It is logged, and update returns false without rebooting. Jars downloaded
 * before the failure stay in place.
 */
package at.clockwork.domain.service

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.utility.Command
import at.clockwork.utility.ToolsService

class FirmwareService{

    /**
     * Each download address is url followed by a slash and the jar name, so url is expected
     * without a trailing slash.
     */
    def static boolean update(String url){
        try {
            ClockworkTerminalRunner.printToFile('BEGIN FIRMWARE-UPDATE!!!: url=' + url)

            ClockworkTerminalRunner.printToFile('BEGIN FIRMWARE-UPDATE: Download: clockworkCommunication.jar')
            ToolsService.saveUrl('/var/lib/clockwork/update/clockworkCommunication.jar', url + '/clockworkCommunication.jar')

            ClockworkTerminalRunner.printToFile('BEGIN FIRMWARE-UPDATE: Download: clockworkTerminal.jar')
            ToolsService.saveUrl('/var/lib/clockwork/update/clockworkTerminal.jar', url + '/clockworkTerminal.jar')

            ClockworkTerminalRunner.printToFile('BEGIN FIRMWARE-UPDATE: Download: clockworkTerminalNetwork.jar')
            ToolsService.saveUrl('/var/lib/clockwork/update/clockworkTerminalNetwork.jar', url + '/clockworkTerminalNetwork.jar')

            ClockworkTerminalRunner.printToFile('BEGIN FIRMWARE-UPDATE: Download: clockworkTransfer.jar')
            ToolsService.saveUrl('/var/lib/clockwork/update/clockworkTransfer.jar', url + '/clockworkTransfer.jar')

            ClockworkTerminalRunner.printToFile('BEGIN FIRMWARE-UPDATE: Download: clockworkUtility.jar')
            ToolsService.saveUrl('/var/lib/clockwork/update/clockworkUtility.jar', url + '/clockworkUtility.jar')

            ClockworkTerminalRunner.printToFile('END FIRMWARE-UPDATE!!!')

            // reboot
            new Command('reboot').execute()

        } catch(MalformedURLException exception) {
            ClockworkTerminalRunner.printToFile("FirmwareService.update($url) -> MalformedURLException")
            ClockworkTerminalRunner.printToFile(exception.getMessage(),)
            ClockworkTerminalRunner.printToFile(exception.stackTrace.toString())
            return false

        } catch (IOException exception) {
            ClockworkTerminalRunner.printToFile("FirmwareService.update($url) -> IOException")
            ClockworkTerminalRunner.printToFile(exception.getMessage(),)
            ClockworkTerminalRunner.printToFile(exception.stackTrace.toString())
            return false

        }

        // Returned once the reboot command has been executed.
        return true
    }




}
