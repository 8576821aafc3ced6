/*
 * Runs one terminal instance as a thread: it loads the stored access data, registers the hardware
 * devices picked by a firmware configuration number, and then serves a single work queue. The
 * savePolling and saveInputState callbacks of ICommunication, like any other caller of
 * addToActions(), only append maps to the synchronized actions list. run() peeks at the head of
 * that list, dispatches it by its "action" key to Code, Input or EveryMinute, and removes it only
 * afterwards, so all handlers run one at a time on this thread. Server questions, such as the anti
 * pass back entry state, go through sendToServer, which sends JSON over the web socket client of
 * webSocketThread and returns a map whose "error" key tells whether a usable reply arrived. The
 * data lists are written per terminalOffset by serialize() and read back by deserialize(), which
 * the constructor calls before any device is set up.
 */
package at.clockwork.thread

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.DeviceSample
import at.clockwork.action.Code
import at.clockwork.action.EveryMinute
import at.clockwork.action.Input
import at.clockwork.communication.device.Device
import at.clockwork.communication.device.DeviceRaspberry
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.chiploxRaspberry.TerminalChiploxRaspberry
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.thread.ICommunication
import at.clockwork.domain.Antenna
import at.clockwork.domain.Calendar
import at.clockwork.domain.DaySchedulerDoor
import at.clockwork.domain.DaySchedulerPerson
import at.clockwork.domain.DaySchedulerPerson2Detail
import at.clockwork.domain.DoorEvent
import at.clockwork.domain.Event
import at.clockwork.domain.Function
import at.clockwork.domain.General
import at.clockwork.domain.Identification
import at.clockwork.domain.InputCondition
import at.clockwork.domain.RoomAntiPassBack
import at.clockwork.domain.WeekSchedulerDoor
import at.clockwork.domain.WeekSchedulerPerson
import at.clockwork.domain.service.AntennaService
import at.clockwork.domain.service.BaseDataService
import at.clockwork.domain.service.CalendarService
import at.clockwork.domain.service.DaySchedulerDoorService
import at.clockwork.domain.service.DaySchedulerPersonService
import at.clockwork.domain.service.EventService
import at.clockwork.domain.service.FunctionService
import at.clockwork.domain.service.GeneralService
import at.clockwork.domain.service.IdentificationService
import at.clockwork.domain.service.InputConditionService
import at.clockwork.domain.service.RoomAntiPassBackService
import at.clockwork.domain.service.WeekSchedulerDoorService
import at.clockwork.domain.service.WeekSchedulerPersonService
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.transfer.gwtTransfer.client.enumeration.EventTypeEnum
import at.clockwork.utility.webSocket.WebSocketText

import com.google.gson.Gson

/**
 * Main thread of a terminal. Other threads hand their requests to it via addToActions(); the requests are queued
 * and processed one after another in run(), so they do not interfere with each other. It also starts the
 * CommunicationServer and the ExtendedServer.
 */
public class TerminalThread extends Thread implements ICommunication {

    /**
     * Number of run() loop passes between forwarded heartbeats. Each pass sleeps
     * sleepTerminalThread, which is 100 ms by default, so 250 passes take at least about 25
     * seconds plus the time spent handling actions before heartbeatThread() may call
     * ClockworkTerminalRunner.heartbeat.
     */
    final static int MAXHEARTBEATTHREADCOUNTER = 250

    // Modes
    final static int NORMAL_MODE = 1
    /**
     * Values stored in mode. setModeType maps 'generallyOpen', 'generallyClose' and
     * 'deactivateAnyGenerallyOpenMode' to this and the next two constants, and maps every other
     * string, null included, to NORMAL_MODE.
     */
    final static int GENERALLY_OPEN_MODE = 2
    final static int GENERALLY_CLOSE_MODE = 3
    final static int DEACTIVATE_ANY_GENERALLY_OPEN_MODE = 4
    /**
     * setModeType never selects this value; any assignment of it has to come from outside
     * setModeType.
     */
    final static int CHANGED_BY_PERSON_MODE = 99

    /**
     * Index of this terminal instance. It names the thread, decides which devices the constructor
     * registers (offset 0 gets the main set, and only configurations 4, 16 and 24 give other
     * offsets a device), and keeps the serialized files of each instance apart.
     */
    int terminalOffset = 0

    // 1 normal, 2 generally open, 3 generally close, 4 deactivate any generally open mode
    int mode = NORMAL_MODE

    /**
     * Unlike the end time fields that follow, setModeType does not reset this, so it survives a
     * mode change.
     */
    int preparedAction = 0
    /**
     * This field and the nine start...EndTime fields after it are all set to 0 by setModeType on
     * every mode change, whichever mode is chosen.
     */
    int startOfficeWithEndTime = 0
    int startOfficeWithMaxEndTime = 0
    int startGenerallyOpenWithEndTime = 0
    int startGenerallyOpenWithMaxEndTime = 0
    int startGenerallyCloseWithEndTime = 0
    int startGenerallyCloseWithMaxEndTime = 0
    int startFunction1WithEndTime = 0
    int startFunction1WithMaxEndTime = 0
    int startFunction2WithEndTime = 0
    int startFunction2WithMaxEndTime = 0
    /**
     * setModeType does not reset this either, so a comment prepared before a mode change is still
     * there after it.
     */
    String preparedComment = ""
    /**
     * Not touched by setModeType.
     */
    long lastActionTimestamp = 0
    // true, if the mode was started by a person
    boolean officeByPersonActive = false
    /**
     * setModeType sets these person flags, together with officeByPersonActive, to false, so a mode
     * chosen through setModeType never counts as started by a person.
     */
    boolean generallyOpenByPersonActive = false
    boolean generallyCloseByPersonActive = false
    boolean function1ByPersonActive = false
    boolean function2ByPersonActive = false

    // holds the current firmware configuration
    int firmwareConfiguration = 0

    /**
     * Incremented once per pass of the inner run() loop by heartbeatThread(), and set back to 0
     * there when a heartbeat is forwarded.
     */
    int heartbeatThreadCounter = 0
    /**
     * Incremented by heartbeat() for every communication heartbeat. heartbeatThread() forwards
     * only while this is above 0 and then sets it back to 0, so a quiet communication side holds
     * the forward back.
     */
    int heartbeatCommunicationCounter = 0

    /**
     * The constructor overwrites this from the firmware configuration: true for 1, 25, 26 and 27,
     * false for every other listed case. An unknown configuration leaves this initial true in
     * place. While it is false, antiPassBack() allows every passage without asking the server.
     */
    boolean antiPassBack = true
    /**
     * When true, antiPassBack() allows every passage without asking the server, even if
     * antiPassBack is true, and still records the passage in lastDoorEvent.
     */
    boolean disableAntiPassBack = false
    boolean alarmSystemActivated = false
    /**
     * Gate for server traffic. While false, antiPassBack() allows passage without a request and
     * saveEvent() returns false at once. antiPassBack() sets it to false when evaluating a server
     * reply throws.
     */
    private boolean onlineMode = false

    /**
     * Holds the web socket client that sendToServer() talks through. It is assigned at the end of
     * the constructor; a sendToServer() call before that hits the null reference inside its try
     * block and returns the error map.
     */
    WebSocketThread webSocketThread

    /**
     * One Gson instance, used by sendToServer() both to encode the request envelope and to decode
     * the reply message.
     */
    Gson gson = new Gson()

    /**
     * Pause in milliseconds that run() takes after each pass of its inner loop, once the queue has
     * been drained.
     */
    int sleepTerminalThread = 100

    /**
     * Read for the server hostname by antiPassBack() and saveEvent(), and for the terminal address
     * by saveEvent(). deserialize() replaces it when a stored copy exists; otherwise this fresh
     * instance stays in place.
     */
    private General general = new General()

    /**
     * The data lists from here to roomAntiPassBacks are replaced by deserialize(), emptied by
     * init() and the clear methods, and grown by the add methods. Every add builds a new list
     * object, so a reference taken earlier does not see later additions.
     */
    List<Identification> identifications = new ArrayList<>()
    List<DaySchedulerPerson> daySchedulerPersons = new ArrayList<>()
    List<WeekSchedulerPerson> weekSchedulerPersons = new ArrayList<>()
    List<DaySchedulerDoor> daySchedulerDoors = new ArrayList<>()
    List<WeekSchedulerDoor> weekSchedulerDoors = new ArrayList<>()
    List<Calendar> calendars = new ArrayList<>()
    List<InputCondition> inputConditions = new ArrayList<>()
    List<Function> functions = new ArrayList<>()
    List<Antenna> antennas = new ArrayList<>()
    List<RoomAntiPassBack> roomAntiPassBacks = new ArrayList<>()
    /**
     * Terminals created for this instance from the device samples. The antenna and IO lookups
     * compare against this list to pick this instance's terminals out of the devices that
     * ClockworkTerminalRunner holds for all instances.
     */
    List<Terminal> terminals = new ArrayList<>()

    /**
     * Last passage recorded by antiPassBack(). run() also hands it to EventService.save together
     * with the startup event.
     */
    DoorEvent lastDoorEvent = new DoorEvent()

    /**
     * Work queue of action maps; the trailing comment shows the expected keys. Every access
     * synchronizes on the list itself, which is also the lock Collections.synchronizedList uses
     * internally. That keeps the check-then-get in getAction() and the bounds check in
     * removeAction() atomic with respect to addToActions().
     */
    List actions = Collections.synchronizedList(new ArrayList()) //(action:1, terminal:true, code:"", pincode:"", identificationTypeId:1)
    /**
     * Values of the "action" key that run() dispatches to Code, Input and EveryMinute; any other
     * value is logged and removed.
     */
    final static int ACTION_CODE = 1
    final static int ACTION_INPUT = 2
    final static int ACTION_EVERY_MINUTE = 3

    /**
     * Starts with 31 entries, keys 0 through 30, all false.
     */
    Map inputBits = [0: false, 1: false, 2: false, 3: false, 4: false,
                     5: false, 6: false, 7: false, 8: false, 9: false,
                     10: false, 11: false, 12: false, 13: false, 14: false,
                     15: false, 16: false, 17: false, 18: false, 19: false,
                     20: false, 21: false, 22: false, 23: false, 24: false,
                     25: false, 26: false, 27: false, 28: false, 29: false,
                     30: false
    ]

    private boolean generalOpen = false  // door is open
    /**
     * Like generalOpen, this flag is only reached through the accessors further down.
     */
    private boolean function1Active = false
    private boolean function2Active = false

    /**
     * Runs entirely on the creating thread, in this order: stored data, then the two servers, then
     * the devices for the firmware configuration, then the IO definitions, and finally the web
     * socket thread. Each stage after the servers has its own try block, so a failure is logged
     * and the later stages still run. The terminals list may be only partly filled when device
     * setup throws midway.
     */
    public TerminalThread(int terminalOffset, int firmwareConfiguration) {
        setName("TerminalThread-" + terminalOffset)
        this.terminalOffset = terminalOffset

        // Loaded first so that getInputConditions() and getFunctions() already return the stored
        // lists when the IO definitions are built further down.
        deserialize()

        // all terminals
        (new CommunicationServer(this)).start()
        (new ExtendedServer(this)).start()
        ClockworkTerminalRunner.printToFile("TerminalThread(): firmwareConfiguration=" + firmwareConfiguration)

        // Each DeviceSample call returns a map with a "device" entry, which is registered globally
        // with ClockworkTerminalRunner, and a "terminals" entry, which is appended to this
        // instance's terminals list. The same variable is reused for every call.
        Map sample = null
        this.firmwareConfiguration = firmwareConfiguration
        try {
            // add the devices of the firmware configuration; the boards are only added in production
            switch(firmwareConfiguration) {
                // Configuration 1 keeps anti pass back on. For offset 0 it registers two sample
                // devices, plus a third only in production.
                case(1):
                    antiPassBack = true
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceWieler1a(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        sample = DeviceSample.getDeviceServiceWieler1b(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // The same two-value environment test recurs in almost every case below
                        // and guards only the device added last.
                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxLuger1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 2, like every later case except 25, 26 and 27, switches anti pass
                // back off, so antiPassBack() allows every passage under it.
                case(2):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceWieler2(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxLuger2(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 3 registers a single device for offset 0 and adds nothing in
                // production.
                case(3):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceAperio1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))
                    }
                    break
                // Configuration 4 is one of three configurations that also serve a non-zero
                // offset: offset 0 gets the first sample device, and any other offset gets the
                // second.
                case(4):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceAperio1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))
                    } else {
                        sample = DeviceSample.getDeviceServiceAperio2(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))
                    }
                    break
                case(5):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServicePiface1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(6):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceWieler3(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServicePiface1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(7):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceWieler4(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServicePiface1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(8):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServicePiface2(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(9):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiplox1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configurations 10, 14 and 21 all start from the same two-readers-in-one-door
                // sample and differ only in the device added for production.
                case(10):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1And2Within1Door(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiplox1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(11):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxPinzgau(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 12 uses a different first sample from the neighbouring cases but
                // the same production-only device as configuration 11.
                case(12):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        //phg0
                        sample = DeviceSample.getDeviceServiceWielerTTYUSB0_2Keys(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxPinzgau(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(13):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxLongchampSalzburg(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(14):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1And2Within1Door(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxBoehm(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(15):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxVoco1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 16 registers the same sample factory on /dev/ttyUSB0 for offset 0
                // and on /dev/ttyUSB1 for any other offset, both as ENTRANCE antennas. Only offset
                // 0 gets the production-only device.
                case(16):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB0", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxVoco3(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    } else {
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB1", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))
                    }
                    break
                case(17):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxVoco4(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(18):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceSorex1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiplox1(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 19 registers separate entry and exit samples on two serial
                // devices, both on offset 0, before the production-only device. Configuration 23
                // repeats this pattern with another production device.
                case(19):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        // entry
                        sample = DeviceSample.getDeviceServiceSorex2Entry(this, "/dev/ttyUSB0")
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // exit
                        sample = DeviceSample.getDeviceServiceSorex2Exit(this, "/dev/ttyUSB1")
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiploxSorex2(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(20):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiploxVoco2(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(21):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1And2Within1Door(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            // chiplox
                            sample = DeviceSample.getDeviceServiceChiploxPinzgau2(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(22):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServiceSorex1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        //chiplox
                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiplox1Gartenbauamt(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(23):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        // entry
                        sample = DeviceSample.getDeviceServiceSorex2Entry(this, "/dev/ttyUSB0")
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // exit
                        sample = DeviceSample.getDeviceServiceSorex2Exit(this, "/dev/ttyUSB1")
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiploxSorex2Gartenbauamt(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 24 splits entry and exit across instances. Offset 0 gets the entry
                // device on /dev/ttyUSB.ENTRY plus the production-only device; any other offset
                // gets only the exit device on /dev/ttyUSB.EXIT.
                case(24):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        // entry
                        sample = DeviceSample.getDeviceServiceSorex2Entry(this, "/dev/ttyUSB.ENTRY")
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiploxPinzgau2(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    } else {
                        // exit
                        sample = DeviceSample.getDeviceServiceSorex2Exit(this, "/dev/ttyUSB.EXIT")
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))
                    }
                    break
                // Configurations 25 to 27 turn anti pass back on and register one ENTRANCE and one
                // EXIT sample on different serial devices. Configuration 26 swaps ttyUSB0 and
                // ttyUSB1 compared with 25, and 27 uses ttyUSB2 for the exit.
                case(25):
                    antiPassBack = true
                    if( terminalOffset == 0 ) {

                        // entry
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB0", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // exit
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB1", at.clockwork.communication.terminal.hardwareComponent.Antenna.EXIT)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiploxVoco3(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(26):
                    antiPassBack = true
                    if( terminalOffset == 0 ) {
                        // entry
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB1", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // exit
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB0", at.clockwork.communication.terminal.hardwareComponent.Antenna.EXIT)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiploxVoco3(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                case(27):
                    antiPassBack = true
                    if( terminalOffset == 0 ) {
                        // entry
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB0", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // exit
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB2", at.clockwork.communication.terminal.hardwareComponent.Antenna.EXIT)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            //chiplox
                            sample = DeviceSample.getDeviceServiceChiploxVoco3(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 96 registers four devices from the same sample factory. The first
                // uses the factory's shorter form; the others use /dev/ttyUSB1 through
                // /dev/ttyUSB3, all as ENTRANCE.
                case(96):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        // phg0
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // phg1
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB1", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // phg2
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB2", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        // phg3
                        sample = DeviceSample.getDeviceServicePhg1(this, "/dev/ttyUSB3", at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxTest(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configurations 0 and 97 share one branch. Outside production it adds no device
                // at all, so terminals stays empty, the antenna and IO lookups find nothing, and
                // run() queues its first action with a null terminal.
                case(0):
                case(97):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxTest(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Configuration 98 registers a single device and adds nothing in production.
                case(98):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))
                    }
                    break
                case(99):
                    antiPassBack = false
                    if( terminalOffset == 0 ) {
                        sample = DeviceSample.getDeviceServicePhg1(this)
                        ClockworkTerminalRunner.addDevice(sample.get("device"))
                        terminals.addAll(sample.get("terminals"))

                        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION || ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG ) {
                            sample = DeviceSample.getDeviceServiceChiploxTest(this)
                            ClockworkTerminalRunner.addDevice(sample.get("device"))
                            terminals.addAll(sample.get("terminals"))
                        }
                    }
                    break
                // Unknown firmware configuration
                default:
                    // An unknown configuration registers no device and leaves antiPassBack at its
                    // previous value.
                    ClockworkTerminalRunner.printToFile("TerminalThread(): no firmwareConfiguration")
            }
        } catch(Exception e) {
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        // Builds IO definitions for the matching terminals on every DeviceRaspberry registered
        // with ClockworkTerminalRunner, not only on the devices this instance added. Every such
        // terminal receives the same definitions, taken from this instance's input conditions and
        // functions.
        try {
            // set the input and output definitions of the chiplox terminals from the input conditions and functions
            ClockworkTerminalRunner.getDevices().each { Device device ->
                if (device instanceof DeviceRaspberry) {
                    ((DeviceRaspberry) device).getTerminals().each { Terminal terminal ->
                        if (terminal instanceof TerminalChiploxRaspberry) {
                            // New lists are created for each terminal, so no two terminals share
                            // one list object.
                            List inputDefinitions = new ArrayList()
                            List outputDefinitions = new ArrayList()

                            // Groovy's List + Map appends the map as a single element. Each input
                            // condition therefore adds a one-entry map from its input condition
                            // enum to its action enum, and the list keeps the order of
                            // getInputConditions(). With three stored conditions the list holds
                            // three one-entry maps.
                            getInputConditions().each{ inputDefinitions = inputDefinitions + [(it.getChiploxInputConditionEnum()): it.getChiploxActionEnum()] }
                            // Functions become output definitions the same way; with two stored
                            // functions the list ends up with two one-entry maps.
                            getFunctions().each{ outputDefinitions = outputDefinitions + [(it.getChiploxFunctionEnum()): it.getChiploxActionEnum()] }
                            terminal.getIo().setInputDefinitions(inputDefinitions)
                            terminal.getIo().setOutputDefinitions(outputDefinitions)

                            // This return only ends the closure call for the current terminal.
                            // each ignores the value, so iteration continues with the next
                            // terminal.
                            return outputDefinitions
                        }
                    }
                }
            }
        } catch(Exception e) {
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        // Logs the resulting definitions for every terminal of those devices. The null-safe calls
        // skip terminals without IO or without definitions, and a failure here only loses log
        // output.
        try {
            ClockworkTerminalRunner.printToFile("outputDefinitions / inputDefinitions")
            ClockworkTerminalRunner.getDevices().each { Device device ->
                if (device instanceof DeviceRaspberry) {
                    ((DeviceRaspberry) device).getTerminals().each { Terminal terminal ->
                        terminal?.getIo()?.getInputDefinitions()?.each { inputDefinition ->
                            ClockworkTerminalRunner.printToFile("inputDefinition=${inputDefinition}")
                        }

                        terminal?.getIo()?.getOutputDefinitions()?.each { outputDefinition ->
                            ClockworkTerminalRunner.printToFile("outputDefinition=${outputDefinition}")
                        }
                    }
                }
            }
        } catch(Exception e) {
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        // Created last and not started in this constructor; until it is assigned, sendToServer()
        // ends in its error result.
        webSocketThread = new WebSocketThread(this)
    }

    /**
     * A mode switch always starts from a clean state: the ten end times and the five person flags
     * are cleared first, and only then does the string pick the mode. Example: 'generallyClose'
     * leaves mode 3 with every end time at 0. Null, an empty string or any unknown string leaves
     * NORMAL_MODE.
     */
    public void setModeType(String modeType) {
        startOfficeWithEndTime = 0
        startOfficeWithMaxEndTime = 0
        startGenerallyOpenWithEndTime = 0
        startGenerallyOpenWithMaxEndTime = 0
        startGenerallyCloseWithEndTime = 0
        startGenerallyCloseWithMaxEndTime = 0
        startFunction1WithEndTime = 0
        startFunction1WithMaxEndTime = 0
        startFunction2WithEndTime = 0
        startFunction2WithMaxEndTime = 0

        officeByPersonActive = false
        generallyOpenByPersonActive = false
        generallyCloseByPersonActive = false
        function1ByPersonActive = false
        function2ByPersonActive = false

        switch (modeType) {
            case 'generallyOpen':
                mode = GENERALLY_OPEN_MODE
                break
            case 'generallyClose':
                mode = GENERALLY_CLOSE_MODE
                break
            case 'deactivateAnyGenerallyOpenMode':
                mode = DEACTIVATE_ANY_GENERALLY_OPEN_MODE
                break
            default:
                mode = NORMAL_MODE
                break
        }
    }

    /**
     * Queues a startup test reading, then loops forever. Each outer pass saves a STARTUP event;
     * the inner loop forwards heartbeats, drains the queue, sleeps sleepTerminalThread and
     * repeats. An InterruptedException from the sleep is not caught, so it ends the thread.
     */
    @Override
    public void run() {
        // A code action with the literal code "TEST" and this instance's first antenna terminal
        // goes through the same queue and handler as real readings. When this instance has no
        // antenna terminal, both terminal and antenna are null.
        addToActions([action: ACTION_CODE, terminal: firstAntennaTerminal, antenna: firstAntennaTerminal?.getAntenna(), code: "TEST"])

        Map actionDetails = null
        while( true ) {
            try {
                ClockworkTerminalRunner.printToFile("start of Initialisation-${terminalOffset}")

                // The startup event is saved with lastDoorEvent. A failure is only logged, and the
                // queue loop starts anyway.
                Event event = new Event()
                event.setType(EventTypeEnum.STARTUP)

                EventService.save(this, event, lastDoorEvent)
            } catch (Exception e) {
                ClockworkTerminalRunner.printToFile(e.getMessage())
                ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
            }

            while( true ) {
                // Counts this pass before the queue is drained, so the heartbeat timing depends on
                // loop passes and not on how many actions were handled.
                heartbeatThread()

                try {
                    // getAction() only peeks at the head, so the action stays queued until
                    // removeAction(0) runs after its handler returns; actions added in the
                    // meantime line up behind it. Groovy truth ends the loop when getAction()
                    // returns null because the queue is empty.
                    while( actionDetails = getAction() ) {

                        switch( actionDetails.get("action") ) {
                            case ACTION_CODE:
                                Code.doSomething(this, actionDetails)
                                removeAction(0)
                                break
                            case ACTION_INPUT:
                                Input.doSomething(this, actionDetails)
                                removeAction(0)
                                break
                            case ACTION_EVERY_MINUTE:
                                EveryMinute.doSomething(this, actionDetails)
                                removeAction(0)
                                break
                            // Unknown action values are logged and removed, so they cannot block
                            // the head of the queue.
                            default:
                                ClockworkTerminalRunner.printToFile("unknown action-${terminalOffset}: " + actionDetails.get("action"))
                                removeAction(0)
                        }
                    }
                } catch(Exception e) {
                    // A handler exception drops the head action through removeAction(0), which
                    // does nothing if the queue is already empty, and leaves the drain loop. The
                    // remaining actions are handled after the sleep, on the next pass.
                    ClockworkTerminalRunner.printToFile(e.getMessage())
                    ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
                    removeAction(0)
                }

                // The thread sleeps only once the queue is empty, so a burst of actions is handled
                // back to back without pauses.
                Thread.sleep(sleepTerminalThread)
            }

            Thread.sleep(1000)
        }
    }

    /**
     * Searches the antenna terminals of every registered device, not only this instance's, and
     * returns the antenna of the first terminal whose antenna serial number equals the argument,
     * or null when none matches.
     */
    public at.clockwork.communication.terminal.hardwareComponent.Antenna getAntennaBySerialNumber(int serialNumber) {
        return this?.antennaTerminals?.find { itTerminal ->
            itTerminal.antenna.serialNumber == serialNumber
        }?.antenna
    }

    /**
     * Takes the antenna terminals of all registered devices and keeps those that have an antenna
     * and also appear in this instance's terminals list. Groovy's == compares with equals.
     */
    public List<Terminal> getAllAntennaTerminals() {
        return getAntennaTerminals().findAll { it1Terminal ->
            it1Terminal.antenna && getTerminals().any { it2Terminal -> it2Terminal == it1Terminal}
        }
    }

    /**
     * Same filter as getAllAntennaTerminals(), but returns only the first match or null. The order
     * follows device registration in ClockworkTerminalRunner, then each device's own terminal
     * order.
     */
    public Terminal getFirstAntennaTerminal() {
        List l = getAntennaTerminals().findAll { it1Terminal ->
            it1Terminal.antenna && getTerminals().any { it2Terminal -> it2Terminal == it1Terminal}
        }

        return l.size() > 0 ? l[0] : null
    }

    /**
     * Returns the given terminal when it appears among all devices' antenna terminals and has an
     * antenna; otherwise, or for null, it returns null. Unlike the parameterless form, it does not
     * check this instance's terminals list.
     */
    public Terminal getFirstAntennaTerminal(Terminal terminal) {
        if( !terminal ) {
            return null
        }

        List l = getAntennaTerminals().findAll { it1Terminal ->
            it1Terminal == terminal && it1Terminal.antenna
        }

        return l.size() > 0 ? l[0] : null
    }

    /**
     * IO counterpart of getAllAntennaTerminals(): terminals that have an io and belong to this
     * instance.
     */
    public List<Terminal> getAllIOTerminal() {
        return getIOTerminals().findAll { it1Terminal ->
            it1Terminal.io && getTerminals().any { it2Terminal -> it2Terminal == it1Terminal}
        }
    }

    /**
     * First IO terminal of this instance, or null. saveInputState() attaches every input action to
     * this terminal.
     */
    public Terminal getFirstIOTerminal() {
        List l = getIOTerminals().findAll { it1Terminal ->
            it1Terminal.io && getTerminals().any { it2Terminal -> it2Terminal == it1Terminal}
        }

        return l.size() > 0 ? l[0] : null
    }

    /**
     * IO counterpart of getFirstAntennaTerminal(Terminal), with the same null handling and without
     * the ownership check.
     */
    public Terminal getFirstIOTerminal(Terminal terminal) {
        if( !terminal ) {
            return null
        }

        List l = getIOTerminals().findAll { it1Terminal ->
            it1Terminal == terminal && it1Terminal.io
        }

        return l.size() > 0 ? l[0] : null
    }

    /**
     * Checks whether the identification may pass in the given direction.
     * If anti pass back is disabled, switched off or ignored for the day scheduler detail, or the terminal is not
     * online, passage is allowed. Otherwise the server is asked for the entry state of the identification.
     * @param identification
     * @param direction
     * @param daySchedulerPerson2Detail
     * @return boolean allowed, if the current entry is allowed (true) or if current entry is not allowed (false).
     */
    public boolean antiPassBack(Identification identification, int direction, DaySchedulerPerson2Detail daySchedulerPerson2Detail) {
        boolean antiPassBackByServer = true

        boolean allowed = false

        if( antiPassBackByServer ) {
            // check if anti pass back should NOT be done
            if( disableAntiPassBack == true ||
                !antiPassBack ||
                daySchedulerPerson2Detail?.getIgnoreAntiPassBack() == true ) {

                // Even when the check is skipped, the passage is recorded in lastDoorEvent, with
                // its direction mapped through isEntry().
                lastDoorEvent.setIdentification(identification)
                long time = new Date().getTime()
                lastDoorEvent.setTimestamp(time)
                boolean entry = isEntry(direction)
                lastDoorEvent.setEntry(entry)

                return true
            } else if( !isOnlineMode() ) {
                // no online -> allow passage
                return true
            } else {
                // Identity supplies the MAC address, IP address, terminal offset and terminal
                // address that are sent along with the identification code.
                Identity identity = new Identity(this)
                // The date field uses the pattern yyyy-MM-dd_HH:mm:ss.SSS in the default time
                // zone; terminalOffset is sent as a string.
                LinkedHashMap request = [macAddress: identity.getMacAddress(),
                                         localip: identity.getIpAddress(),
                                         terminalOffset: "" + identity.getTerminalOffset(),
                                         terminalAddress: identity.getTerminalAddress(),
                                         date: new Date().format("yyyy-MM-dd_HH:mm:ss.SSS"),
                                         code: identification.getCode()
                ]

                // An empty hostname is sent on when general or its hostname is null.
                String hostname = getGeneral()?.getHostname() ?: ""
                // Waits with timeout 3000 instead of the 10000 that the three-argument
                // sendToServer() uses.
                Map result = sendToServer(hostname, "/" +"clockworkHardwareV1GetEntryState", request, 3000)

                try {
                    // without a valid entry state of the server passage is allowed
                    if (result.get("error") == true ||
                        result.get("getEntryState") != true) {
                        // No reply, an error reply, or a reply whose getEntryState is not true all
                        // allow the passage without updating lastDoorEvent.
                        ClockworkTerminalRunner.printToFile("WebSocketThread.run(): clockworkHardwareV1GetEntryState-result=: ${result}")
                        allowed = true
                    } else {
                        ClockworkTerminalRunner.printToFile("WebSocketThread.run(): clockworkHardwareV1GetEntryState-result=: ${result}")

                        // find out if we have to check "entered" or "left"
                        if (direction in at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE) {
                            // Entrance is allowed unless the server reports the identification as
                            // already entered. Example: entered false or missing allows it and
                            // records an entry in lastDoorEvent; entered true leaves allowed false
                            // and lastDoorEvent unchanged.
                            if (result.get("entered") == null ||
                                result.get("entered") == false) {
                                allowed = true

                                lastDoorEvent.setIdentification(identification)
                                long time = new Date().getTime()
                                lastDoorEvent.setTimestamp(time)
                                lastDoorEvent.setEntry(true)
                            }
                        } else {
                            // Exit is allowed unless the server reports the identification as not
                            // entered. Example: entered true or missing allows it and records a
                            // leave; entered false refuses it.
                            if (result.get("entered") == null ||
                                result.get("entered") == true) {
                                allowed = true

                                lastDoorEvent.setIdentification(identification)
                                long time = new Date().getTime()
                                lastDoorEvent.setTimestamp(time)
                                lastDoorEvent.setEntry(false)
                            }
                        }
                    }
                } catch (Exception e) {
                    ClockworkTerminalRunner.printToFile("error at Updating!")
                    ClockworkTerminalRunner.printToFile(e.getMessage())
                    ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())

                    // After this, isOnlineMode() is false, so later checks take the offline branch
                    // and allow passage. This call returns allowed as it stood when the exception
                    // occurred.
                    setOnlineMode(false)
                }
            }
        } else {
            Boolean lastEntered = identification.getEntered()
            long lastIdentification = identification.getLastIdentification()
            long minimum = new Date().getTime() - ClockworkTerminalRunner.getResetAntipassbackOlderThan()

            // check if anti pass back should NOT be done
            if( disableAntiPassBack == true ||
                !antiPassBack ||
                lastEntered == null ||
                lastIdentification == 0 ||
                daySchedulerPerson2Detail?.getIgnoreAntiPassBack() == true ||
                lastIdentification < minimum ) {

                lastDoorEvent.setIdentification(identification)
                long time = new Date().getTime()
                lastDoorEvent.setTimestamp(time)
                boolean entry = isEntry(direction)
                lastDoorEvent.setEntry(entry)

                return true
            }

            // find out if we have to check "entered" or "left"
            if( direction in at.clockwork.communication.terminal.hardwareComponent.Antenna.ENTRANCE ) {
                if( lastEntered == false ) {
                    allowed = true
                    lastDoorEvent.setIdentification(identification)
                    long time = new Date().getTime()
                    lastDoorEvent.setTimestamp(time)
                    lastDoorEvent.setEntry(true)
                }
            } else {
                if( lastEntered == true ) {
                    allowed = true
                    lastDoorEvent.setIdentification(identification)
                    long time = new Date().getTime()
                    lastDoorEvent.setTimestamp(time)
                    lastDoorEvent.setEntry(false)
                }
            }
        }

        // The skip and offline cases have already returned, so this log line is written only on
        // paths that evaluated an entered state.
        ClockworkTerminalRunner.printToFile("WebSocketThread.run(): clockworkHardwareV1GetEntryState-allowed=: ${allowed}")

        return allowed
    }

    /**
     * Only directions matched by Antenna.EXIT through Groovy's in operator count as exit; every
     * other value counts as entry.
     */
    public boolean isEntry(Integer direction) {
        boolean entry = true

        if( direction in at.clockwork.communication.terminal.hardwareComponent.Antenna.EXIT ) {
            entry = false
        } else {
            entry = true
        }

        return entry
    }

    /**
     * Plain accessors for the private flags; nothing in this class changes generalOpen,
     * function1Active or function2Active except their setters.
     */
    public boolean isGeneralOpen() {
        return generalOpen
    }

    public void setGeneralOpen(boolean generalOpen) {
        this.generalOpen = generalOpen
    }

    public boolean isFunction1Active() {
        return function1Active
    }

    public void setFunction1Active(boolean function1Active) {
        this.function1Active = function1Active
    }

    public boolean isFunction2Active() {
        return function2Active
    }

    public void setFunction2Active(boolean function2Active) {
        this.function2Active = function2Active
    }

    public boolean isOnlineMode() {
        return onlineMode
    }

    /**
     * antiPassBack() calls this with false when evaluating a server reply throws.
     */
    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode
    }

    /**
     * Peeks at the head without removing it. The unsynchronized size check only avoids taking the
     * lock on an empty queue; the check is repeated under the lock because another thread may
     * change the list in between. Returns null when the queue is empty, which ends the drain loop
     * in run().
     */
    public Map getAction() {
        Map actionDetails = null
        if( actions.size() > 0 ) {
            synchronized (actions) {
                if( actions.size() > 0 ) {
                    actionDetails = actions.get(0)
                }
            }
        }

        return actionDetails
    }

    /**
     * Queues an action for processing in run().
     *
     * @param actionDetails
     */
    public void addToActions(Map actionDetails) {
        // Appends to the tail, so actions are handled in arrival order. An exception is only
        // logged; the action is then lost and the caller gets no signal.
        try {
            synchronized(actions) {
                actions.add(actionDetails)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }
    }

    /**
     * The bounds check turns removal from an empty or too short queue into a no-op, which the
     * catch block in run() relies on.
     */
    public void removeAction(int index) {
        synchronized(actions) {
            if( actions.size() > index ) {
                actions.remove(index)
            }
        }
    }

    /**
     * Empties the stored data lists but leaves general, the terminals, the mode state and the
     * action queue untouched.
     */
    public void init() {
        identifications = new ArrayList<Identification>()
        daySchedulerPersons = new ArrayList<DaySchedulerPerson>()
        weekSchedulerPersons = new ArrayList<WeekSchedulerPerson>()
        daySchedulerDoors = new ArrayList<DaySchedulerDoor>()
        weekSchedulerDoors = new ArrayList<WeekSchedulerDoor>()
        calendars = new ArrayList<Calendar>()
        inputConditions = new ArrayList<InputCondition>()
        functions = new ArrayList<Function>()
        antennas = new ArrayList<Antenna>()
        roomAntiPassBacks = new ArrayList<RoomAntiPassBack>()
    }

    /**
     * Writes each data set through BaseDataService under its service's filename and this
     * instance's terminalOffset, so instances with different offsets keep separate files. The set
     * of files matches what deserialize() reads.
     */
    public void serialize() {
        ClockworkTerminalRunner.printToFile("serialize-${terminalOffset} ...")

        BaseDataService.serialize(GeneralService.filename, terminalOffset, getGeneral())
        BaseDataService.serialize(IdentificationService.filename, terminalOffset, getIdentifications())
        // Reads through getDaySchedulePersons(), which returns the same daySchedulerPersons field
        // as the generated property getter.
        BaseDataService.serialize(DaySchedulerPersonService.filename, terminalOffset, getDaySchedulePersons())
        BaseDataService.serialize(WeekSchedulerPersonService.filename, terminalOffset, getWeekSchedulerPersons())
        BaseDataService.serialize(DaySchedulerDoorService.filename, terminalOffset, getDayScheduleDoors())
        BaseDataService.serialize(WeekSchedulerDoorService.filename, terminalOffset, getWeekSchedulerDoors())
        BaseDataService.serialize(CalendarService.filename, terminalOffset, getCalendars())
        BaseDataService.serialize(InputConditionService.filename, terminalOffset, getInputConditions())
        BaseDataService.serialize(FunctionService.filename, terminalOffset, getFunctions())
        BaseDataService.serialize(AntennaService.filename, terminalOffset, getAntennas())
        BaseDataService.serialize(RoomAntiPassBackService.filename, terminalOffset, getRoomAntiPassBacks())
    }

    /**
     * Each data set is read in its own try block. A failure is logged and leaves that field
     * unchanged, a null result also keeps the current value, and the remaining sets still load.
     * Because the constructor calls this first, fields keep their initial empty values when
     * nothing is stored.
     */
    public void deserialize() {
        ClockworkTerminalRunner.printToFile("deserialize-${terminalOffset} ...")

        def deserializedObject = null

        try {
            deserializedObject = BaseDataService.deserialize(GeneralService.filename, terminalOffset)
            if( deserializedObject != null ) {
                // The loaded object is passed on as it is. If it is not a General, the typed
                // setter call throws, the catch logs it, and the default General stays.
                setGeneral(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(IdentificationService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setIdentifications(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            // Uses the generated property setter, which writes the same field that
            // setDaySchedulePersons() writes with direct field access.
            deserializedObject = BaseDataService.deserialize(DaySchedulerPersonService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setDaySchedulerPersons(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(WeekSchedulerPersonService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setWeekSchedulerPersons(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(DaySchedulerDoorService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setDaySchedulerDoors(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(WeekSchedulerDoorService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setWeekSchedulerDoors(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(CalendarService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setCalendars(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(InputConditionService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setInputConditions(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(FunctionService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setFunctions(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(AntennaService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setAntennas(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }

        try {
            deserializedObject = BaseDataService.deserialize(RoomAntiPassBackService.filename, terminalOffset)
            if( deserializedObject != null ) {
                setRoomAntiPassBacks(deserializedObject)
            }
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.getMessage())
            ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
        }
    }

    public General getGeneral() {
        return general
    }

    /**
     * Always returns true, even for null.
     */
    public boolean setGeneral(General general) {
        this.general = general

        return true
    }

    /**
     * Replaces the list instead of clearing it, so references held elsewhere keep their old
     * content.
     */
    public void clearIdentifications() {
        identifications = new ArrayList<Identification>()
    }

    /**
     * Linear search that returns the first identification whose code equals the argument, or null;
     * with duplicate codes, later entries are never found.
     */
    public Identification getIdentification(String code) {
        return identifications.find { it.getCode() == code }
    }

    /**
     * Groovy's += on a list builds a new list with the element appended and assigns it to the
     * field, so each add copies the whole list; the same holds for the add methods below.
     */
    public boolean addIdentification(Identification identification) {
        identifications += identification

        return true
    }

    public void clearDaySchedulePersons() {
        daySchedulerPersons = new ArrayList<DaySchedulerPerson>()
    }

    public List<DaySchedulerPerson> getDaySchedulePersons() {
        return daySchedulerPersons
    }

    /**
     * Assigns the field directly with .@, bypassing the property setter.
     */
    public void setDaySchedulePersons(List daySchedulerPersons) {
        this.@daySchedulerPersons = daySchedulerPersons
    }

    public boolean addDaySchedulerPerson(DaySchedulerPerson daySchedulerPerson) {
        daySchedulerPersons += daySchedulerPerson
        return true
    }

    public void clearWeekSchedulePersons() {
        weekSchedulerPersons = new ArrayList<WeekSchedulerPerson>()
    }

    public boolean addWeekSchedulerPerson(WeekSchedulerPerson weekSchedulerPerson) {
        weekSchedulerPersons += weekSchedulerPerson
        return true
    }

    public void clearDayScheduleDoors() {
        daySchedulerDoors = new ArrayList<DaySchedulerDoor>()
    }

    public List<DaySchedulerDoor> getDayScheduleDoors() {
        return daySchedulerDoors
    }

    public void setDayScheduleDoors(List daySchedulerDoors) {
        this.@daySchedulerDoors = daySchedulerDoors
    }

    public boolean addDaySchedulerDoor(DaySchedulerDoor daySchedulerDoor) {
        daySchedulerDoors += daySchedulerDoor
        return true
    }

    public void clearWeekScheduleDoors() {
        weekSchedulerDoors = new ArrayList<WeekSchedulerDoor>()
    }

    public boolean addWeekSchedulerDoor(WeekSchedulerDoor weekSchedulerDoor) {
        weekSchedulerDoors += weekSchedulerDoor
        return true
    }

    public void clearCalendars() {
        calendars = new ArrayList<Calendar>()
    }

    public boolean addCalendar(Calendar calendar) {
        calendars += calendar
        return true
    }

    public void clearInputConditions() {
        inputConditions = new ArrayList<InputCondition>()
    }

    public boolean addInputCondition(InputCondition inputCondition) {
        inputConditions += inputCondition
        return true
    }

    public void clearFunctions() {
        functions = new ArrayList<Function>()
    }

    public boolean addFunction(Function function) {
        functions += function
        return true
    }

    public void clearAntennas() {
        antennas = new ArrayList<Antenna>()
    }

    public boolean addAntenna(Antenna antenna) {
        antennas += antenna
        return true
    }

    public void clearRoomAntiPassBacks() {
        roomAntiPassBacks = new ArrayList<RoomAntiPassBack>()
    }

    public boolean addRoomAntiPassBack(RoomAntiPassBack roomAntiPassBack) {
        roomAntiPassBacks += roomAntiPassBack
        return true
    }

    /**
     * Collects the antenna terminals of every device registered with ClockworkTerminalRunner in
     * registration order, including devices added by other instances. Callers filter against
     * terminals where they need only this instance's.
     */
    public List<Terminal> getAntennaTerminals() {
        List l = new ArrayList()
        ClockworkTerminalRunner.getDevices().each { device ->
            l += device.getAntennaTerminals()
        }

        return l
    }

    /**
     * Same collection for IO terminals across all registered devices.
     */
    public List<Terminal> getIOTerminals() {
        List l = new ArrayList()
        ClockworkTerminalRunner.getDevices().each { device ->
            l += device.getIOTerminals()
        }

        return l
    }

    // *** Implementation at.clockwork.communication.thread.ICommunication ***

    public void log(Map map) {
        // Only ENVIRONMENT_PRODUCTION filters the log: entries without a
        // communicationInformationType count as OK and are dropped there. Production without
        // watchdog and every other environment log each entry.
        if( ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION ) {
            // in production only log what is not OK
            if( (map?.get("communicationInformationType") ?: CommunicationInformationType.OK) != CommunicationInformationType.OK ) {
                ClockworkTerminalRunner.printToFile("log(${map})")
            }
        } else {
            ClockworkTerminalRunner.printToFile("log(${map})")
        }
    }

    /**
     * Called for a reading. It turns the byte arrays into strings with the platform default
     * charset (null or empty arrays give an empty string), masks the pincode in the log, and
     * queues an ACTION_CODE action. The reading is processed later on this thread, while true is
     * returned at once.
     */
    public boolean savePolling(Terminal terminal, at.clockwork.communication.terminal.hardwareComponent.Antenna antenna, byte[] code, byte[] pincode,
                               int identificationTypeId) {

        String sCode = ""
        if( code ) {
            sCode = new String(code)
        }

        String sPincode = ""
        if( pincode ) {
            sPincode = new String(pincode)
        }

        ClockworkTerminalRunner.printToFile("savePolling(): code=${sCode}, pincode=${sPincode ? '****' : ''}, identificationTypeId=${identificationTypeId}")

        addToActions([
            action: ACTION_CODE,
            terminal: terminal,
            antenna: antenna,
            code: sCode,
            pincode: sPincode,
            identificationTypeId: identificationTypeId
        ])

        return true
    }

    /**
     * Sends an event to the server only when online and a hostname is set, and returns true only
     * when a reply arrived without error.
     */
    public boolean saveEvent(Terminal terminal, Map dataMap) {
        String hostname = getGeneral()?.getHostname() ?: ""

        if( !isOnlineMode() ||
            hostname.size() <= 0 ) {
            return false
        }

        String ipAddress = "NULL"
        String macAddress = "NULL"
        // Uses the first address NetworkUtil reports and its MAC address; with no address, both
        // stay "NULL".
        List inetAddresses = NetworkUtil.getIPAddresses()
        if( inetAddresses.size() > 0 ) {
            ipAddress = inetAddresses.first().toString()
            macAddress = NetworkUtil.getMacAddress(inetAddresses.first())
        }

        // Only the event type is taken from dataMap. The code and pincode are sent as empty
        // strings, entry as "0", pin and inputState as 0, and timestamp as the current time in
        // milliseconds.
        LinkedHashMap dataMap2 = [macAddress: macAddress,
                                  localip: ipAddress,
                                  terminalOffset: "" + terminalOffset,
                                  terminal: getGeneral().getAddress(),
                                  date: new Date().format("yyyy-MM-dd_HH:mm:ss.SSS"),
                                  code: "",
                                  pincode: "",
                                  timestamp: new Date().getTime(),
                                  type: dataMap.get("eventTypeEnum"),
                                  entry: "0",
                                  pin: 0,
                                  inputState: 0
        ]

        // Uses the default timeout of 10000; the terminal argument plays no part in the request.
        Map result = sendToServer(hostname, "/" +"clockworkHardwareV1Online", dataMap2)

        return result.error == false
    }

    /**
     * Listen data is not handled here and is reported as not saved.
     */
    public boolean saveListen(Terminal terminal, Map map) {
        return false
    }

    /**
     * Queues an ACTION_INPUT action on the first IO terminal of this instance and ignores
     * terminalId. Without an IO terminal the input change is dropped. The return value is false in
     * both cases.
     */
    public boolean saveInputState(long terminalId, IO io, Integer pin, Integer inputState) {
        Terminal terminal = getFirstIOTerminal()
        if( terminal ) {
            addToActions([
                action: ACTION_INPUT,
                terminal: terminal,
                io: io,
                pin: pin,
                inputState: inputState
            ])
        }

        return false
    }

    /**
     * Same as the overload above, but with pin set to 99.
     */
    public boolean saveInputState(long terminalId, IO io, Integer inputState) {
        Terminal terminal = getFirstIOTerminal()
        if( terminal ) {
            addToActions([
                action: ACTION_INPUT,
                terminal: terminal,
                io: io,
                pin: 99,
                inputState: inputState
            ])
        }

        return false
    }

    /**
     * Forwards a heartbeat only after at least MAXHEARTBEATTHREADCOUNTER loop passes and at least
     * one heartbeat() call since the last forward. Example: with no communication heartbeats the
     * counter keeps growing past 250, and the forward happens on the first pass after heartbeat()
     * is called; both counters then restart at 0.
     */
    public void heartbeatThread() {
        heartbeatThreadCounter ++

        if( heartbeatThreadCounter >= MAXHEARTBEATTHREADCOUNTER &&
            heartbeatCommunicationCounter > 0 ) {

            ClockworkTerminalRunner.heartbeat(this)
            heartbeatThreadCounter = 0
            heartbeatCommunicationCounter = 0
        }
    }

    /**
     * From here, the ICommunication methods this class does not serve answer with null or false
     * and change no state.
     */
    public byte[] getLastBookingInformation(long terminalId) {
        return null
    }

    public List getTerminalCommunicationList(long terminalId) {
        return null
    }

    public List getTerminalCommunicationListImmediate(long terminalId) {
        return null
    }

    /**
     * Only counts. heartbeatThread() on the terminal thread decides when the count leads to a
     * forwarded heartbeat.
     */
    public void heartbeat() {
        heartbeatCommunicationCounter ++
    }

    public boolean isUpdateableImmediate(long terminalId) {
        return false
    }

    public boolean removeTerminalCommunication(TerminalCommunication terminalCommunication) {
        return false
    }

    public boolean saveAndRemoveTerminalCommunication(TerminalCommunication terminalCommunication) {
        return false
    }

    public boolean saveDoorStateEvent(DoorStateEvent doorStateEvent) {
        return false
    }

    public boolean saveEventBaseData(long terminalId, byte... dataArray) {
        return false
    }

    public boolean saveEventBaseData(long terminalId, byte[] dataArray, String origin) {
        return false
    }

    public boolean savePresenceAbsenceData(long terminalId, at.clockwork.communication.terminal.Identification identification,
                                           long deviceTimestamp, boolean absence) {
        return false
    }

    public boolean setLastBookingInformation(long terminalId, byte... identificationByteArray) {
        return false
    }

    public boolean saveEventBaseDataByDevice(long deviceId, byte... dataArray) {
        return false
    }

    public boolean saveEventBaseData(long deviceId, byte[] dataArray, byte... origin) {
        return false
    }

    public boolean addTerminalCommunication(TerminalCommunication terminalCommunication) {
        return false
    }

    public TerminalBalanceData getTerminalBalanceData(long terminalId, at.clockwork.communication.terminal.Identification identification) {
        return null
    }

    public TerminalPersonData getTerminalPersonData(long terminalId, at.clockwork.communication.terminal.Identification identification) {
        return null
    }

    public boolean removePersonAccessScheduleMapping(long terminalId) {
        return false
    }

    public String getLastBookingIdByDevice(long deviceId) {
        return null
    }

    public boolean setLastBookingIdByDevice(long deviceId, String lastBookingId) {
        return false
    }

    public TerminalData getTerminalDataFromTerminal(long terminalId) {
        return null
    }

    public List<TerminalData> getTerminalDataListFromDevice(long deviceId) {
        return null
    }

    public boolean addPersonAccessScheduleMapping(long deviceId, long personId, String personAccessSchedulePersonKey,
                                                  List<Long> terminalIdList) {
        return false
    }

    /**
     * Three-argument form with timeout 10000.
     */
    public Map sendToServer(String hostname, String path, Map dataMap) {
        return sendToServer(hostname, path, dataMap, 10000)
    }

    /**
     * Wraps hostname, path and dataMap in one JSON object, sends it over the attached server
     * session of the web socket client, and waits up to timeout for the reply. A usable reply is
     * returned as a map with "error" set to false; anything else yields a map with "error" true.
     */
    public Map sendToServer(String hostname, String path, Map dataMap, long timeout) {
        // Starts as the error result. It is returned unchanged when an exception occurs, including
        // a null webSocketThread, client or session, each of which throws inside the try.
        Map result = [
            error: true
        ]

        try {
            String output = gson.toJson([
                hostname: hostname,
                path: path,
                dataMap: dataMap
            ])
            WebSocketText webSocketText = webSocketThread.getClockworkTerminalWebSocketClient()?.getWebSocketAttachedServerSessionData().sendRequestAndWait(output, timeout)

            if( webSocketText &&
                webSocketText.getError() == false ) {
                // Gson decodes the reply message into a Map, turning JSON numbers into Double,
                // while booleans and strings keep their types for the comparisons in
                // antiPassBack().
                result = gson.fromJson(webSocketText.getMessage(), Map.class)

                // add info about error
                result.put("error", false)
            } else {
                result.error = true
            }
        } catch(Exception e) {
            // Prints the stack trace to standard error instead of the log file used by the rest of
            // this class.
            e.printStackTrace()
        }

        return result
    }
}
