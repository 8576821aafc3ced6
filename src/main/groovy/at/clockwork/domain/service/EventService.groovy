/*
 * Reports terminal events to the configured server while the terminal thread is in online mode.
 * save first clears fields on the thread's remembered door event, then copies the event into
 * locals. It then either posts them or appends a semicolon-separated line to a per-terminal file.
 * A failed post turns online mode off, so later saves write straight to the file.
 * sendChangedInputState posts to its own endpoint and stores nothing locally on failure.
 */
package at.clockwork.domain.service

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.domain.DoorEvent
import at.clockwork.domain.Event
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.thread.Identity
import at.clockwork.thread.TerminalThread
import at.clockwork.transfer.gwtTransfer.client.enumeration.EventTypeEnum

class EventService{

    /**
     * Returns true on every path and only logs errors, so callers cannot tell whether the event
     * reached the server or the file.
     */
    def public static boolean save(TerminalThread terminalThread, Event event, DoorEvent lastDoorEvent){
        // On a valid access the thread's own last door event loses its code, and also its
        // identification when the passed-in door event carries one.
        if(event.getType() in EventTypeEnum.VALID_ACCESS){
            if(terminalThread.getLastDoorEvent()?.getCode()){
                terminalThread.getLastDoorEvent().setCode(null)
            }
            if(lastDoorEvent?.getIdentification()){
                if(terminalThread.getLastDoorEvent()?.getIdentification()){
                    terminalThread.getLastDoorEvent().setIdentification(null)
                }
            }
        }else if(event.getType() in EventTypeEnum.SET_ENTRANCE_STATE_BY_OTHER_TERMINAL || event.getType() in EventTypeEnum.SET_ENTRANCE_STATE_BY_SOFTWARE){
            if (lastDoorEvent?.getIdentification()){
            }
        }

        int terminalOffset = terminalThread.getTerminalOffset()
        // With no general settings the hostname is empty, which disables the server branch below.
        String hostname = terminalThread.getGeneral()?.getHostname() ?: ''

        String code = null
        String pincode = null
        long timestamp = 0
        EventTypeEnum type = null
        boolean entry = false
        int pin = 0
        int inputState = 0
        String comment = null



        // If a getter throws, the locals not yet set keep the defaults declared above, and save
        // still goes on with them.
        try {
            code = event.getCode() != null ? ((Event) event).getCode() : ''
            pincode = event.getPincode() != null ? ((Event) event).getPincode() : ''
            event.getTimestamp()
            // A zero timestamp becomes the current time and is written back to the event, so the
            // caller's object holds the same stamp that is sent or stored.
            if(event.getTimestamp() != 0){
                timestamp = ((Event) event).getTimestamp()
            }else{
                // events without a timestamp get the current time
                timestamp = new Date().getTime()
                event.setTimestamp(timestamp)
            }
            type = event.getType() != null ? ((Event) event).getType() : null
            event.getEntry()
            entry = event.getEntry()
            event.getPin()
            pin = event.getPin()
            event.getInputState()
            inputState = event.getInputState()
            comment = event.getComment()

        } catch(Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage(),)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        }

        try {
            // Events with code TEST are neither sent nor stored.
            if(code != 'TEST') {
                // The file line holds only code;timestamp;type;entry; for example, code 123,
                // timestamp 5000 and entry true give 123;5000;<type>;true.
                String output = code + ';' + String.format("%d", timestamp) + ';' + type + ';' + entry

                boolean saveLocal = true

                ClockworkTerminalRunner.printToFile("EventService.save(terminalOffset=${terminalOffset}, hostname=${hostname}, code=${code}, type=${type}, entry=${entry}, pin=${pin}, inputState=${inputState}, comment:${comment}, terminalThread.isOnlineMode()=${terminalThread.isOnlineMode()}")

                if(terminalThread.isOnlineMode() && hostname.size() > 0) {
                    Identity identity = new Identity(terminalThread)

                    LinkedHashMap dataMap = ["macAddress":identity.getMacAddress(), "localip":identity.getIpAddress(), "terminalOffset":"" + identity.getTerminalOffset(), "terminalAddress":identity.getTerminalAddress(), "date":new Date(timestamp).format("yyyy-MM-dd_HH:mm:ss.SSS"), "code":code, "pincode":pincode, "timestamp":timestamp, "type":(type?.toString() ?: ''), "entry":(entry ? "1" : "0"), "pin":pin, "inputState":inputState, "comment":comment]

                    Map result = terminalThread.sendToServer(hostname, '/clockworkHardwareV1Online', dataMap)

                    // An error flag, or an onlineIsOK that is missing or not true, counts as
                    // failure: online mode goes off and the event falls back to the file.
                    if(result.get('error') == true || result.get('onlineIsOK') != true){
                        terminalThread.setOnlineMode(false)
                        saveLocal = true

                        ClockworkTerminalRunner.printToFile("EventService.save(): ERROR!!!!")
                        ClockworkTerminalRunner.printToFile("contentAsString: " + result?.get('contentAsString'))
                    }else{
                        saveLocal = false
                    }
                }

                if(saveLocal){
                    // Each terminal offset has its own append-only file, so offset 2 writes to
                    // events-2, one line per event.
                    new File("/var/lib/clockwork/events-" + terminalOffset).withWriterAppend {
                        it.writeLine(output)
                    }
                }
            }
        } catch(Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage(),)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        }

        return true
    }

    /**
     * Unlike save, a failed post neither changes online mode nor writes a file; the change is only
     * logged, and true is returned.
     */
    def public static boolean sendChangedInputState(TerminalThread terminalThread, Map data){
        int terminalOffset = terminalThread.getTerminalOffset()
        String hostname = terminalThread.getGeneral()?.getHostname() ?: ''

        long timestamp = 0
        int pin = 0
        int inputState = 0
        String comment = null



        try {
            // Missing entries fall back to the current time, pin 0 and input state 0.
            timestamp = data.get('timestamp') != null ? data.get('timestamp') : new Date().getTime()
            pin = data.get('pin') != null ? data.get('pin') : 0
            inputState = data.get('inputState') != null ? data.get('inputState') : 0
            comment = data.get('comment')

        } catch(Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage(),)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        }

        try {
            ClockworkTerminalRunner.printToFile("EventService.sendChangedInputState(terminalOffset=${terminalOffset}, hostname=${hostname}, pin=${pin}, inputState=${inputState}, comment:${comment}")

            if(terminalThread.isOnlineMode() && hostname.size() > 0) {
                String ipAddress = 'NULL'
                String macAddress= 'NULL'
                // The first address NetworkUtil returns is used; with none, 'NULL' is sent for
                // both ip and mac.
                List inetAddresses = NetworkUtil.getIPAddresses()
                if(inetAddresses.size() > 0){
                    ipAddress = inetAddresses.first().toString()
                    macAddress = NetworkUtil.getMacAddress(inetAddresses.first())
                }

                // getGeneral() is safe to dereference here because a non-empty hostname could only
                // come from existing general settings.
                LinkedHashMap dataMap = ["macAddress":macAddress, "localip":ipAddress, "terminalOffset":"" + terminalThread.getTerminalOffset(), "terminal":terminalThread.getGeneral().getAddress(), "date":new Date(timestamp).format("yyyy-MM-dd_HH:mm:ss.SSS"), "timestamp":timestamp, "pin":pin, "inputState":inputState, "comment":comment]

                Map result = terminalThread.sendToServer(hostname, '/clockworkHardwareV1ChangedInputState', dataMap)

                // Failure is judged as in save, but against the changedInputStateIsOK flag.
                if(result.get('error') == true || result.get('changedInputStateIsOK') != true){
                    ClockworkTerminalRunner.printToFile("EventService.sendChangedInputState(): ERROR!!!!")
                    ClockworkTerminalRunner.printToFile("contentAsString: " + result?.get('contentAsString'))
                }

            }
        } catch(Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage(),)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        }

        return true
    }


}
