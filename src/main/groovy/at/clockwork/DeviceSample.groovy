/*
 * Static factory methods that each build one in-memory hardware setup: a device object, one or two
 * terminal objects, and the serial-line, antenna and input/output settings those terminals carry.
 * One overload only delegates. Every other method follows the same path: it seeds a result HashMap
 * with the keys "device" and "terminals", configures the device, builds and fills the terminal and
 * its parts, links terminal and device both ways, registers the caller's TerminalThread as
 * communication listener on each of them, and returns the map. The methods share no state and
 * create fresh objects on every call, so two calls never return the same device or terminal. The
 * variants differ in device class, serial port, line speed, timing values, antenna direction, code
 * pattern and input/output mappings.
 */
package at.clockwork

import at.clockwork.communication.device.DeviceRaspberry
import at.clockwork.communication.device.DeviceSPI
import at.clockwork.communication.device.DeviceSerialDirectRaspberry
import at.clockwork.communication.terminal.Uart
import at.clockwork.communication.terminal.chiploxRaspberry.TerminalChiploxRaspberry
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.terminal.other.TerminalAperio
import at.clockwork.communication.terminal.other.TerminalPiFace
import at.clockwork.communication.terminal.other.TerminalRadioAntenna434Wieler
import at.clockwork.communication.terminal.phg.TerminalPhg
import at.clockwork.communication.terminal.sorex.TerminalSorex
import at.clockwork.thread.TerminalThread
import groovy.transform.CompileStatic

/**
 * Static compilation types every value read from a raw Map as Object, which is why each method
 * casts result.terminals to List before calling add on it. Map property syntax such as
 * result.device = device is still allowed on a Map receiver and stores under the key "device".
 */
@CompileStatic
class DeviceSample
{

    /**
     * 1 Device, 1 Wielder with 2 keys (test)
     * @param terminalServiceImplentation
     * @return Map including device and terminals as list
     */
    public static Map getDeviceServiceWielerTTYUSB0_2Keys(TerminalThread terminalServiceImplentation)
    {
        // Builds one serially attached device on /dev/ttyUSB0 with one radio-antenna terminal set
        // up for two-key codes, and returns [device: device, terminals: [terminal]]. Both keys are
        // put first so the map always has its full shape. "device" is overwritten at the end, and
        // "terminals" ends up holding the same terminal instance that is also added to
        // device.terminals.
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        // Serial file and identity of this device. The one-key exit variant
        // getDeviceServiceWieler1b uses /dev/ttyUSB1 with id 2 instead, so it does not reuse this
        // port or id.
        device.serialFilename           = "/dev/ttyUSB0"
        device.id                       = 1
        device.name                     = "name1"
        device.description              = "name1"
        // Timing values are passed on unchanged and no unit is declared here. The same triple of
        // triggerTimeout 10, triggerStartDelay 1000 and cyclePolling 350 recurs in each serial
        // variant with this radio-antenna terminal.
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        // 9600 baud, 8 data bits, 1 stop bit, parity "N". This Uart is handed to the terminal
        // below, not to the device, so the line settings travel with the terminal.
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalRadioAntenna434Wieler terminal = new TerminalRadioAntenna434Wieler()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        // Antenna serial number 1 and type 1. The exit variants use serial number 2, which keeps
        // their antenna numbers apart from the entrance ones.
        antenna.serialNumber    = 1
        antenna.type            = 1
        // Two keys go with the two trailing characters required by the {2} quantifier in the
        // pattern below. The one-key variants pair keys = 1 with a single trailing character.
        antenna.keys            = 2
        // Accepted codes are 16 hex digits, then "00", then exactly two characters from the class
        // [1,2,4,8]. For example, ABCDEF0123456789 followed by 0012 matches, 20 characters in all.
        // The same digits followed by 0013 do not match, because 3 is not in the class.
        antenna.codeRegex       = "[A-Fa-f0-9]{16}00[1,2,4,8]{2}"
        // Entrance direction, taken from the constant on Antenna. The exit variants set
        // Antenna.EXIT here.
        antenna.direction       = Antenna.ENTRANCE
        // The antenna object is owned by this terminal alone. Each call creates a new Antenna, so
        // changing it does not affect other setups.
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        // The terminal, not the device, holds the Uart. A second terminal on the same device would
        // need it assigned as well, as getDeviceServicePhg1And2Within1Door does.
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        // Back-reference from terminal to device. Together with device.terminals.add below, the
        // two objects point at each other.
        terminal.device = device
        // The same TerminalThread is registered as listener on both the device and the terminal.
        // Any terminal added to this setup needs its own registration call.
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        // The terminal is attached to the device's own terminal list. The result map's "terminals"
        // list gets the same instance below, so both lists refer to one object.
        device.terminals.add(terminal)

        // Replaces the null seeded at the top. The line after this one casts the stored
        // value to List, because under static compilation the map returns Object.
        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    /**
     * 1 Device, 1 Wielder with 1 key (direction in)
     * @param terminalServiceImplentation
     * @return Map including device and terminals as list
     */
    public static Map getDeviceServiceWieler1a(TerminalThread terminalServiceImplentation)
    {
        // One-key entrance variant on /dev/ttyUSB0 with device id 1. It matches
        // getDeviceServiceWieler1b in structure but differs in port, ids, antenna serial number,
        // accepted suffix and direction.
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        // Same port and device id as the two-key variant above, so the two are alternatives rather
        // than setups for side-by-side use on one port.
        device.serialFilename           = "/dev/ttyUSB0"
        device.id                       = 1
        device.name                     = "name1"
        device.description              = "name1"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalRadioAntenna434Wieler terminal = new TerminalRadioAntenna434Wieler()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        // One key goes with the single trailing character in the pattern below.
        antenna.keys            = 1
        // Accepted codes are 16 hex digits followed by exactly 0001, since [1]{1} admits only the
        // character 1. ABCDEF0123456789 followed by 0001 matches. The same digits followed by 0004
        // do not; that suffix is the one getDeviceServiceWieler1b accepts.
        antenna.codeRegex       = "[A-Fa-f0-9]{16}000[1]{1}"
        // Entrance direction. The matching exit setup is built by getDeviceServiceWieler1b.
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        // Listener registration comes after the terminal is fully filled in and linked to its
        // device, the same order used in every builder here.
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        // Stores the configured device under the seeded key. The terminal list is filled on the
        // next line.
        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    /**
     * 1 Device, 1 Wielder with 1 key (direction out)
     * @param terminalServiceImplentation
     * @return Map including device and terminals as list
     */
    public static Map getDeviceServiceWieler1b(TerminalThread terminalServiceImplentation)
    {
        // One-key exit variant. It uses /dev/ttyUSB1, device id 2, terminal id 2 and antenna
        // serial number 2, so none of these values collide with the entrance variant
        // getDeviceServiceWieler1a.
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        // Second serial port. The entrance variant uses /dev/ttyUSB0, so both can be configured in
        // one program without sharing a port.
        device.serialFilename           = "/dev/ttyUSB1"
        device.id                       = 2
        device.name                     = "name2"
        device.description              = "name2"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalRadioAntenna434Wieler terminal = new TerminalRadioAntenna434Wieler()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        // Antenna serial number 2 separates this exit antenna from the entrance antenna, which
        // uses 1.
        antenna.serialNumber    = 2
        antenna.type            = 1
        antenna.keys            = 1
        // Accepts 16 hex digits followed by exactly 0004. ABCDEF0123456789 followed by 0004
        // matches, while the same digits followed by 0001, the entrance suffix, do not.
        antenna.codeRegex       = "[A-Fa-f0-9]{16}000[4]{1}"
        // Exit direction. This is the only antenna in the one-key pair set to Antenna.EXIT.
        antenna.direction       = Antenna.EXIT
        terminal.antenna        = antenna
        // Terminal id 2 differs from the entrance terminal's id 1. The description "desc1" is the
        // same in both.
        terminal.id            = 2
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Builds a device of class DeviceRaspberry whose terminal is driven through an IO component
    // instead of an antenna and Uart. No serial file or line settings are set anywhere in this
    // method. Input conditions and output actions are passed as lists of one-entry maps.
    public static Map getDeviceServiceChiploxLuger1(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        // Timing for this device class. These variants set only cyclePolling and triggerTimeout,
        // both 150, and leave triggerStartDelay and the naming fields unset.
        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        // Each plus call returns a new list with the one-entry map appended and leaves the
        // original untouched, so the result must be assigned back. Without the assignment the list
        // would stay empty. After three calls the list holds three separate one-entry maps in
        // insertion order, not one merged map.
        List inputDefinitions  = []
        // The parentheses around the key make Groovy use the value of the constant as the map key,
        // not the literal text. The value is the IO constant to act on when this input condition
        // holds.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET)    : IO.DISABLEANTIPASSBACK])
        // A NOTSET condition on input 3, unlike the SET conditions used for input 1 here and in
        // the other IO variants.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3NOTSET) : IO.DISABLEANTENNA1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT4NOTSET) : IO.DISABLEANTENNA2])

        // Output definitions map an action constant to the relay constant that carries it. Here
        // the entrance action goes to RELAY1 and the exit action to RELAY2.
        List outputDefinitions = []
        outputDefinitions = outputDefinitions.plus([(IO.OPENENTRANCE) : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.OPENEXIT)     : IO.RELAY2])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        // IO serial number 2 and type 2 are the same in every IO-based builder in this class.
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        // The terminal gets only the IO component; no antenna or Uart is assigned in this variant.
        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        // The listener is registered on device and terminal, in the same order as in the serial
        // variants.
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant with one input rule and one output rule. Input 1 being set is mapped to the
    // RELAY1 constant, and the door-open action drives RELAY1.
    public static Map getDeviceServiceChiploxLuger2(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // A single plus call, so the input list holds exactly one one-entry map.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET) : IO.RELAY1])

        List outputDefinitions = []
        // Only the general door-open action is defined. There are no separate entrance or exit
        // actions here.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        // Each call creates a new IO, so the definition lists assigned below belong only to this
        // terminal.
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    /**
     * 1 Device, 1 Wielder with 1 key (direction in)
     * @param terminalServiceImplentation
     * @return Map including device and terminals as list
     */
    public static Map getDeviceServiceWieler2(TerminalThread terminalServiceImplentation)
    {
        // One-key entrance variant on /dev/ttyUSB0 with device id 3. It differs from
        // getDeviceServiceWieler1a in the device identity and in the set of accepted trailing
        // characters.
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        device.serialFilename           = "/dev/ttyUSB0"
        // Device id 3 and the names "name3" are shared with getDeviceServiceWieler3 and
        // getDeviceServiceWieler4, so those setups are alternatives for the same port.
        device.id                       = 3
        device.name                     = "name3"
        device.description              = "name3"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalRadioAntenna434Wieler terminal = new TerminalRadioAntenna434Wieler()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.keys            = 1
        // Accepts 16 hex digits, then "000", then one character from the class [2,8]. A code
        // ending in 0002 or 0008 matches; one ending in 0001 or 0004 does not.
        antenna.codeRegex       = "[A-Fa-f0-9]{16}000[2,8]{1}"
        // Entrance direction, as the method comment states.
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    /**
     * 1 Device, 1 Wielder with 1 key
     * @param terminalServiceImplentation
     * @return Map including device and terminals as list
     */
    public static Map getDeviceServiceWieler3(TerminalThread terminalServiceImplentation)
    {
        // One-key entrance variant whose pattern admits every single trailing character used by
        // the narrower one-key variants in this class. Apart from that pattern it equals
        // getDeviceServiceWieler2.
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        device.serialFilename           = "/dev/ttyUSB0"
        device.id                       = 3
        device.name                     = "name3"
        device.description              = "name3"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalRadioAntenna434Wieler terminal = new TerminalRadioAntenna434Wieler()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.keys            = 1
        // Accepts 16 hex digits, then "000", then one character from the class [1,2,4,8]. Codes
        // ending in 0001, 0002, 0004 or 0008 all match, so this antenna takes what 1a, 1b and 2
        // accept separately.
        antenna.codeRegex       = "[A-Fa-f0-9]{16}000[1,2,4,8]{1}"
        // Entrance direction, even though the pattern also admits the 0004 suffix that
        // getDeviceServiceWieler1b treats as exit.
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    /**
     * 1 Device, 1 Wielder with 2 keys
     * @param terminalServiceImplentation
     * @return Map including device and terminals as list
     */
    public static Map getDeviceServiceWieler4(TerminalThread terminalServiceImplentation)
    {
        // Two-key variant. It is identical to getDeviceServiceWielerTTYUSB0_2Keys except that the
        // device carries id 3 and the names "name3" instead of id 1 and "name1".
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        device.serialFilename           = "/dev/ttyUSB0"
        // Device id 3 is the only difference from the first two-key builder's device block.
        device.id                       = 3
        device.name                     = "name3"
        device.description              = "name3"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalRadioAntenna434Wieler terminal = new TerminalRadioAntenna434Wieler()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.keys            = 2
        // Same two-character pattern as the first two-key builder: 16 hex digits, "00", then two
        // characters from the class [1,2,4,8]. For example, a code ending in 0048 matches.
        antenna.codeRegex       = "[A-Fa-f0-9]{16}00[1,2,4,8]{2}"
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Serial device whose terminal carries both an antenna and an IO component. The terminal is
    // reached at address 1 on a faster line than the radio-antenna variants.
    public static Map getDeviceServiceAperio1(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        device.serialFilename           = "/dev/ttyUSB0"
        device.id                       = 3
        device.name                     = "name3"
        device.description              = "name3"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        // 19200 baud, twice the 9600 used by the radio-antenna builders. The other line settings
        // are unchanged.
        uart.baudrate = 19200
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        // No input rules. The empty list is still assigned to the IO below rather than leaving the
        // field unset.
        List inputDefinitions  = []

        List outputDefinitions = []
        // The single output rule maps the door-open action to RELAY1.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1])

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalAperio terminal = new TerminalAperio()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        // The keys field is not set on this antenna, unlike the radio-antenna variants, so it
        // keeps whatever value Antenna starts with.
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.codeRegex       = ""
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        // This terminal type holds both an antenna, assigned just above, and this IO component.
        // Both are created fresh per call.
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions
        terminal.io            = io
        terminal.id            = 1
        // Address 1. getDeviceServiceAperio2 is the same setup at address 17.
        terminal.address       = 1
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Same as getDeviceServiceAperio1 in every field except the terminal address, which is 17
    // instead of 1.
    public static Map getDeviceServiceAperio2(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        device.serialFilename           = "/dev/ttyUSB0"
        device.id                       = 3
        device.name                     = "name3"
        device.description              = "name3"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 350

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        // 19200 baud, matching the other builder for this terminal type.
        uart.baudrate = 19200
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        List inputDefinitions  = []

        List outputDefinitions = []
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1])

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalAperio terminal = new TerminalAperio()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.codeRegex       = ""
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions
        terminal.io            = io
        terminal.id            = 1
        // Address 17 is the only value that differs from the other builder for this terminal type.
        terminal.address       = 17
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Convenience overload that delegates with port /dev/ttyUSB0 and entrance direction.
    // getDeviceServicePhg1(thread) returns the same result as getDeviceServicePhg1(thread,
    // "/dev/ttyUSB0", Antenna.ENTRANCE).
    public static Map getDeviceServicePhg1(TerminalThread terminalServiceImplentation)
    {
        return getDeviceServicePhg1(terminalServiceImplentation, "/dev/ttyUSB0", Antenna.ENTRANCE)
    }

    // Serial variant whose port and antenna direction come from the caller. The port string also
    // becomes the device name and description, so two setups on /dev/ttyUSB0 and /dev/ttyUSB1
    // differ in name too, while the device id stays 3 in both.
    public static Map getDeviceServicePhg1(TerminalThread terminalServiceImplentation, String ttyUsbString, int direction)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        // The caller's string is used three times: as serial file, name and description. No check
        // is made on it here.
        device.serialFilename           = ttyUsbString
        device.id                       = 3
        device.name                     = ttyUsbString
        device.description              = ttyUsbString
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        // cyclePolling 250, between the 350 of the radio-antenna variants and the 100 of the
        // 115200-baud ones.
        device.cyclePolling             = 250

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalPhg terminal = new TerminalPhg()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.codeRegex       = ""
        // The direction argument is stored unchanged. The one-argument overload passes
        // Antenna.ENTRANCE, and callers may pass Antenna.EXIT.
        antenna.direction       = direction
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 100
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // One device on /dev/ttyUSB0 with two terminals of the same type, an entrance terminal at
    // address 1 and an exit terminal at address 2. The returned "terminals" list holds both in
    // that order.
    public static Map getDeviceServicePhg1And2Within1Door(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        device.serialFilename           = "/dev/ttyUSB0"
        device.id                       = 3
        device.name                     = "name3"
        device.description              = "name3"
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 250

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        // A single Uart is created and assigned to both terminals below, so both share one set of
        // line settings object.
        uart.baudrate = 9600
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"


        /***************************************************************************************************************************************/
        /**** TERMINAL Enter ******************************************************************************************************************/
        TerminalPhg terminal1 = new TerminalPhg()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.codeRegex       = ""
        // The first terminal's antenna is the entrance side. It has serial number 1.
        antenna.direction       = Antenna.ENTRANCE
        terminal1.antenna        = antenna
        // Both terminals carry id 1. They differ only in address, antenna serial number and
        // antenna direction.
        terminal1.id            = 1
        // Address 1 for the entrance terminal, 2 for the exit terminal below. The single-terminal
        // builders use address 0.
        terminal1.address       = 1
        terminal1.snr           = "0"
        terminal1.description   = "desc1"
        // Same Uart instance as terminal2. Changing a field on it affects both terminals.
        terminal1.uart          = uart
        terminal1.delayBeforeWriting = 100
        terminal1.device = device


        /***************************************************************************************************************************************/
        /**** TERMINAL Exit *******************************************************************************************************************/
        TerminalPhg terminal2 = new TerminalPhg()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna1 = new Antenna()
        // A separate Antenna object with serial number 2 and exit direction. Reusing the first
        // antenna object would give both terminals the same direction.
        antenna1.serialNumber    = 2
        antenna1.type            = 1
        antenna1.codeRegex       = ""
        antenna1.direction       = Antenna.EXIT
        terminal2.antenna        = antenna1
        terminal2.id            = 1
        // Address 2 keeps the exit terminal apart from the entrance terminal on the shared device
        // and line.
        terminal2.address       = 2
        terminal2.snr           = "0"
        terminal2.description   = "desc1"
        terminal2.uart          = uart
        terminal2.delayBeforeWriting = 100
        terminal2.device = device


        // The listener is registered three times: once on the device and once on each terminal. A
        // terminal left out here would not get the listener registered.
        device.addCommunicationListener(terminalServiceImplentation)
        terminal1.addCommunicationListener(terminalServiceImplentation)
        terminal2.addCommunicationListener(terminalServiceImplentation)
        // Insertion order puts the entrance terminal first in device.terminals, matching the order
        // used in the result list below.
        device.terminals.add(terminal1)
        device.terminals.add(terminal2)

        // The result list gets both terminals, in the same order as device.terminals: entrance
        // first, then exit.
        result.device = device
        ((List) result.terminals).add(terminal1)
        ((List) result.terminals).add(terminal2)
        return result
    }

    // Serial variant at 115200 baud. The default value makes Groovy generate a one-argument form
    // that uses /dev/ttyUSB0, so both getDeviceServiceSorex1(thread) and
    // getDeviceServiceSorex1(thread, port) are available.
    public static Map getDeviceServiceSorex1(TerminalThread terminalServiceImplentation, String ttyUsbString = "/dev/ttyUSB0")
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        // The port string doubles as the device name and description, as in the
        // caller-supplied-port variant above.
        device.serialFilename           = ttyUsbString
        device.id                       = 3
        device.name                     = ttyUsbString
        device.description              = ttyUsbString
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        // cyclePolling 100, the lowest value used by the serial builders. It goes with the
        // 115200-baud line below.
        device.cyclePolling             = 100

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        // 115200 baud, the highest line speed set in this class.
        uart.baudrate = 115200
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalSorex terminal = new TerminalSorex()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.codeRegex       = ""
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        // delayBeforeWriting 50, half the 100 used by every other terminal type here. It is used
        // only with this terminal type.
        terminal.delayBeforeWriting = 50
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant with no input rules and two output rules that both drive RELAY1.
    public static Map getDeviceServiceChiploxSorex2(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        // Empty input list. No input condition is defined for this terminal.
        List inputDefinitions  = []

        List outputDefinitions = []
        // Entrance and exit actions both map to RELAY1. Because each rule is its own one-entry map
        // in the list, both entries are kept and neither replaces the other.
        outputDefinitions = outputDefinitions.plus([(IO.OPENENTRANCE) : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.OPENEXIT)     : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Entrance half of a two-port pair. Its counterpart getDeviceServiceSorex2Exit differs in
    // device id, terminal id, antenna serial number and direction. The caller supplies the port,
    // and there is no default.
    public static Map getDeviceServiceSorex2Entry(TerminalThread terminalServiceImplentation, String ttyUsbString)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        // The port, name and description all come from the caller, so running both halves needs
        // two different port strings to avoid sharing one serial file.
        device.serialFilename           = ttyUsbString
        // Device id 1 here, 2 in the exit half.
        device.id                       = 1
        device.name                     = ttyUsbString
        device.description              = ttyUsbString
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 100

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 115200
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalSorex terminal = new TerminalSorex()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 1
        antenna.type            = 1
        antenna.codeRegex       = ""
        // Entrance direction with antenna serial number 1. The exit half uses 2 and EXIT.
        antenna.direction       = Antenna.ENTRANCE
        terminal.antenna        = antenna
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 50
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Exit half of the two-port pair. It uses device id 2, terminal id 2, antenna serial number 2
    // and Antenna.EXIT. The rest is identical to the entrance half.
    public static Map getDeviceServiceSorex2Exit(TerminalThread terminalServiceImplentation, String ttyUsbString)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        /***************************************************************************************************************************************/
        /**** DEVICE **************************************************************************************************************************/
        DeviceSerialDirectRaspberry device = new DeviceSerialDirectRaspberry()
        device.serialFilename           = ttyUsbString
        // Device id 2, distinct from the entrance half's 1.
        device.id                       = 2
        device.name                     = ttyUsbString
        device.description              = ttyUsbString
        device.triggerTimeout           = 10
        device.triggerStartDelay        = 1000
        device.customCoding             = ""
        device.cyclePolling             = 100

        /***************************************************************************************************************************************/
        /**** UART ****************************************************************************************************************************/
        Uart uart = new Uart()
        uart.baudrate = 115200
        uart.databits = 8
        uart.stopbits = 1
        uart.parity   = "N"

        /***************************************************************************************************************************************/
        /**** TERMINAL ************************************************************************************************************************/
        TerminalSorex terminal = new TerminalSorex()

        /***************************************************************************************************************************************/
        /**** ANTENNA *************************************************************************************************************************/
        Antenna antenna = new Antenna()
        antenna.serialNumber    = 2
        antenna.type            = 1
        antenna.codeRegex       = ""
        // Exit direction. This is the only field besides the ids and serial number that differs
        // from the entrance half.
        antenna.direction       = Antenna.EXIT
        terminal.antenna        = antenna
        terminal.id            = 2
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.uart          = uart
        terminal.delayBeforeWriting = 50
        terminal.device = device
        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant on a DeviceSPI device instead of a DeviceRaspberry. It has one input rule
    // and one output rule, both naming RELAY1.
    public static Map getDeviceServicePiface1(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        // DeviceSPI gets the same two timing fields and values as the DeviceRaspberry builders.
        DeviceSPI device = new DeviceSPI()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Input 1 being set is mapped to the RELAY1 constant, the same shape as
        // getDeviceServiceChiploxLuger2.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET)    : IO.RELAY1])

        List outputDefinitions = []
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR)   : IO.RELAY1])

        // The terminal class for this device; it receives only the IO component, as in the other
        // IO-based builders.
        TerminalPiFace terminal = new TerminalPiFace()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // SPI-device variant with two input rules and one output rule that uses the combined
    // RELAY1plus2 constant.
    public static Map getDeviceServicePiface2(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceSPI device = new DeviceSPI()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Input 1 set maps to DISABLEANTENNA1, although no antenna is assigned to this terminal in
        // this method.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET) : IO.DISABLEANTENNA1])
        // Input 2 set maps to the combined RELAY1plus2 constant rather than to a single relay.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT2SET) : IO.RELAY1plus2])

        List outputDefinitions = []
        // The door-open action uses the combined relay constant, the same one named by input 2
        // above.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1plus2])

        TerminalPiFace terminal = new TerminalPiFace()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant whose input rules match getDeviceServicePiface2, on a DeviceRaspberry. It
    // adds a second output rule for the general-open action on RELAY1.
    public static Map getDeviceServiceChiplox1(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Same two input rules as getDeviceServicePiface2, in the same order.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET) : IO.DISABLEANTENNA1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT2SET) : IO.RELAY1plus2])

        List outputDefinitions = []
        // The door-open action uses both relays through RELAY1plus2, while the general-open action
        // below uses RELAY1 alone.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR)    : IO.RELAY1plus2])
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN) : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant with no input rules and two output rules that both drive RELAY1.
    public static Map getDeviceServiceChiplox1Gartenbauamt(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        // Empty input list. Only outputs are defined for this terminal.
        List inputDefinitions  = []

        List outputDefinitions = []
        // Door-open and general-open both map to RELAY1. The list keeps both entries because they
        // are separate one-entry maps.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR)    : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN) : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant with no inputs and three output actions, entrance, exit and general open,
    // all mapped to RELAY1.
    public static Map getDeviceServiceChiploxSorex2Gartenbauamt(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []

        List outputDefinitions = []
        // Three plus calls give a list of three one-entry maps in this order, each naming RELAY1.
        outputDefinitions = outputDefinitions.plus([(IO.OPENENTRANCE) : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.OPENEXIT)     : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN)  : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant where inputs 3 and 4 can switch off the antenna constants and two output
    // actions share RELAY1.
    public static Map getDeviceServiceChiploxVoco1(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Input 3 set maps to DISABLEANTENNA1 and input 4 set to DISABLEANTENNA2. These are SET
        // conditions, where getDeviceServiceChiploxLuger1 uses NOTSET for the same two inputs.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3SET) : IO.DISABLEANTENNA1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT4SET) : IO.DISABLEANTENNA2])

        List outputDefinitions = []
        // Door-open and general-open both drive RELAY1, as in the variant with no input rules.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR)    : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN) : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Same as getDeviceServiceChiploxVoco1 plus one more input rule placed first in the list:
    // input 1 set maps to RELAY1.
    public static Map getDeviceServiceChiploxVoco2(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Added ahead of the two antenna rules, so the list order is input 1, input 3, input 4.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET) : IO.RELAY1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3SET) : IO.DISABLEANTENNA1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT4SET) : IO.DISABLEANTENNA2])

        List outputDefinitions = []
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR)    : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN) : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Same inputs as getDeviceServiceChiploxVoco1 but with only the door-open output rule. There
    // is no general-open action.
    public static Map getDeviceServiceChiploxVoco3(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3SET) : IO.DISABLEANTENNA1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT4SET) : IO.DISABLEANTENNA2])

        List outputDefinitions = []
        // A single output rule, door-open on RELAY1.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant that adds alarm-system signals. Input 2 set maps to the alarm-activated
    // constant, and separate relays carry door-open, alarm activation and alarm deactivation.
    public static Map getDeviceServiceChiploxVoco4(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Input 2 is used for the alarm state, leaving inputs 3 and 4 for the antenna rules, as in
        // the other variants of this group.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT2SET) : IO.ALARMSYSTEM_IS_ACTIVATED])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3SET) : IO.DISABLEANTENNA1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT4SET) : IO.DISABLEANTENNA2])

        List outputDefinitions = []
        // Three outputs on three relays: RELAY1 for the door, RELAY2 to activate and RELAY3 to
        // deactivate the alarm system.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR)             : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.ACTIVATE_ALARMSYSTEM) : IO.RELAY2])
        outputDefinitions = outputDefinitions.plus([(IO.DEACTIVATE_ALARMSYSTEM) : IO.RELAY3])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant with one input rule on the combined RELAY1plus2 constant and separate
    // relays for entrance and exit.
    public static Map getDeviceServiceChiploxBoehm(TerminalThread terminalServiceImplentation)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Input 2 set maps to RELAY1plus2, the combined constant covering the two relays used by
        // the outputs below.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT2SET) : IO.RELAY1plus2])

        List outputDefinitions = []
        // Entrance goes to RELAY1 and exit to RELAY2, the same split as
        // getDeviceServiceChiploxLuger1.
        outputDefinitions = outputDefinitions.plus([(IO.OPENENTRANCE) : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.OPENEXIT)     : IO.RELAY2])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalServiceImplentation)
        terminal.addCommunicationListener(terminalServiceImplentation)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant where input 3 set maps to RELAY1, door-open drives RELAY1 and general-open
    // drives RELAY2. The parameter is named terminalService here but is used exactly like
    // terminalServiceImplentation elsewhere.
    public static Map getDeviceServiceChiploxPinzgau(TerminalThread terminalService)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Only input 3 has a rule; inputs 1, 2 and 4 are not mapped.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3SET) : IO.RELAY1])

        List outputDefinitions = []
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1])
        // General-open is on a different relay from door-open here, unlike the variants that put
        // both on RELAY1.
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN)     : IO.RELAY2])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        // The renamed parameter is registered on device and terminal just as in the other
        // builders.
        device.addCommunicationListener(terminalService)
        terminal.addCommunicationListener(terminalService)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // Entrance/exit variant with one input per relay. Input 3 set maps to RELAY1 and input 4 set
    // to RELAY2, matching the entrance output on RELAY1 and the exit output on RELAY2.
    public static Map getDeviceServiceChiploxPinzgau2(TerminalThread terminalService)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Two input rules, in list order input 3 then input 4.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3SET) : IO.RELAY1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT4SET) : IO.RELAY2])

        List outputDefinitions = []
        // Entrance on RELAY1 and exit on RELAY2, the same relays named by the two input rules
        // above.
        outputDefinitions = outputDefinitions.plus([(IO.OPENENTRANCE) : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.OPENEXIT)     : IO.RELAY2])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalService)
        terminal.addCommunicationListener(terminalService)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant with an alarm-state input on input 1 and four output actions. Door-open and
    // general-open share RELAY1, while alarm activation and deactivation share RELAY2.
    public static Map getDeviceServiceChiploxLongchampSalzburg(TerminalThread terminalService)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Input 1 set maps to the alarm-activated constant; no antenna-disabling rules are defined
        // here.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET) : IO.ALARMSYSTEM_IS_ACTIVATED])

        List outputDefinitions = []
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR)             : IO.RELAY1])
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN)          : IO.RELAY1])
        // Activation and deactivation both name RELAY2, unlike getDeviceServiceChiploxVoco4, which
        // gives them RELAY2 and RELAY3. Both entries stay in the list as separate maps.
        outputDefinitions = outputDefinitions.plus([(IO.ACTIVATE_ALARMSYSTEM) : IO.RELAY2])
        outputDefinitions = outputDefinitions.plus([(IO.DEACTIVATE_ALARMSYSTEM) : IO.RELAY2])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalService)
        terminal.addCommunicationListener(terminalService)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant that names every relay constant. Inputs 1 and 2 map to single relays,
    // inputs 3 and 4 to the all-four-relays constant, door-open uses all four relays and
    // general-open uses RELAY2.
    public static Map getDeviceServiceChiploxTest(TerminalThread terminalService)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        List inputDefinitions  = []
        // Four input rules in order 1, 2, 3, 4. Inputs 3 and 4 share the RELAY1plus2plus3plus4
        // constant.
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT1SET) : IO.RELAY1])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT2SET) : IO.RELAY2])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT3SET) : IO.RELAY1plus2plus3plus4])
        inputDefinitions  = inputDefinitions.plus([(IO.INPUT4SET) : IO.RELAY1plus2plus3plus4])

        List outputDefinitions = []
        // Door-open on the combined four-relay constant; general-open on RELAY2 alone.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1plus2plus3plus4])
        outputDefinitions = outputDefinitions.plus([(IO.GENERALOPEN) : IO.RELAY2])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        device.addCommunicationListener(terminalService)
        terminal.addCommunicationListener(terminalService)
        device.terminals.add(terminal)

        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }

    // IO-based variant with no input rules and a single door-open action on the combined
    // RELAY1plus2 constant.
    public static Map getDeviceServiceChiploxOnlyRelais(TerminalThread terminalService)
    {
        HashMap result = new HashMap<>()
        result.put("device", null)
        result.put("terminals", new ArrayList<>())

        DeviceRaspberry device = new DeviceRaspberry()

        device.cyclePolling       = 150
        device.triggerTimeout     = 150

        // Empty input list, so only the one output rule below is defined.
        List inputDefinitions  = []

        List outputDefinitions = []
        // One output rule driving the combined RELAY1plus2 constant, the same value
        // getDeviceServiceChiplox1 uses for its door-open action.
        outputDefinitions = outputDefinitions.plus([(IO.OPENDOOR) : IO.RELAY1plus2])

        TerminalChiploxRaspberry terminal = new TerminalChiploxRaspberry()
        IO io = new IO()
        io.serialNumber = 2
        io.type            = 2
        io.inputDefinitions  = inputDefinitions
        io.outputDefinitions = outputDefinitions

        terminal.io            = io
        terminal.id            = 1
        terminal.address       = 0
        terminal.snr           = "0"
        terminal.description   = "desc1"
        terminal.delayBeforeWriting = 100
        terminal.device = device

        // Same registration as every builder: the device and its one terminal each get the
        // caller's listener.
        device.addCommunicationListener(terminalService)
        terminal.addCommunicationListener(terminalService)
        device.terminals.add(terminal)

        // Returns [device: device, terminals: [terminal]], the same shape every builder in this
        // class produces.
        result.device = device
        ((List) result.terminals).add(terminal)
        return result
    }
}
