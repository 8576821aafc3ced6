/*
 * Turns a reported change on the terminal's digital inputs into updated state and side effects.
 * doSomething saves the change as an input-state event, then refreshes the thread's eight input
 * bits, either from a full bit mask or for one pin, and powers the machine off when the power-off
 * input becomes active. It then walks the IO's input definitions, each pairing an input condition
 * with an action, and runs the matching handler: alarm state, antenna enable, anti-passback, a
 * timed relay pulse, a webservice notice or door feedback. Door feedback calls stopOpening, which
 * ends a pending door opening and saves the last door event again. The thread's input bits are
 * shared state that the update writes and every handler reads.
 */
package at.clockwork.action

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.domain.Event
import at.clockwork.domain.service.EventService
import at.clockwork.thread.TerminalThread
import at.clockwork.transfer.gwtTransfer.client.enumeration.EventTypeEnum
import at.clockwork.utility.Command

/**
 * Holds only static methods, so all state lives on the TerminalThread passed in, not on this
 * class.
 */
class Input {

	/**
	 * Expects actionDetails to carry "terminal", "io", "pin" and "inputState"; pin and inputState
	 * are cast to int, so a missing or non-numeric entry fails before anything is saved.
	 */
	public static void doSomething(TerminalThread terminalThread, Map<String, Object> actionDetails) {
		// The empty code, input-state type and false entry make the saved event a plain input
		// record rather than an access booking.
		String code = ""
		EventTypeEnum type = EventTypeEnum.INPUT_STATE
		boolean entry = false
		
		// The terminal given here is the one whose IO the relay closure drives, and it is also
		// passed on to stopOpening.
		Terminal ioTerminal = (Terminal) actionDetails.get("terminal")
		IO io = (IO) actionDetails.get("io")
		// A pin of 99 means inputState is a bit mask covering all eight inputs; any other value
		// names a single pin whose level is inputState.
		int pin = (int) actionDetails.get("pin")
		int inputState = (int) actionDetails.get("inputState")
		
		// save changed input state as event
		Event event = new Event(code: code, type: type, entry: entry, pin: pin, inputState: inputState)
		// The event is saved before any input bit changes, so it is recorded even when the
		// power-off path returns early below.
		EventService.save(terminalThread, event, terminalThread.lastDoorEvent)
		
		// Logs the raw values received, before any inversion is applied to the bits.
		ClockworkTerminalRunner.printToFile("Input.doSomething() : io=" + io + ", pin=" + pin + ", inputState=" + inputState)
		
		// Copies each bit's value before the update so the loop below can tell which inputs really
		// changed in this call; reading after the update would report no changes.
		LinkedHashMap<Integer, Boolean> oldInputBits = [0: terminalThread.inputBits[0],
														1: terminalThread.inputBits[1],
														2: terminalThread.inputBits[2],
														3: terminalThread.inputBits[3],
														4: terminalThread.inputBits[4],
														5: terminalThread.inputBits[5],
														6: terminalThread.inputBits[6],
														7: terminalThread.inputBits[7]]
		// Starts every input as unchanged; only the comparison loop flips entries to true, and
		// only the door-feedback handlers read them.
		LinkedHashMap<Integer, Boolean> changedInputBits = [0: false, 1: false, 2: false, 3: false, 4: false, 5: false, 6: false, 7: false]
		
		// Full-mask path: each of the eight low bits of inputState sets one input bit. Example:
		// inputState 5 (0b0101) gives bit 0 true, bit 1 true (bit clear, inverted), bit 2 true,
		// bit 3 true (bit clear, inverted) and bits 4 to 7 false.
		if (pin == 99) {
			// set all input bits
			if ((inputState & 0b0001) == 0b0001) {
				// INPUT1 set
				terminalThread.inputBits[0] = true
			} else {
				// INPUT1 not set
				terminalThread.inputBits[0] = false
			}
			// Bits 1 and 3 are stored inverted, so a set hardware bit reads as false here; every
			// handler that compares against true works on this inverted value.
			if ((inputState & 0b0010) == 0b0010) {
				// INPUT2 set
				terminalThread.inputBits[1] = false	// because of NC
			} else {
				// INPUT2 not set
				terminalThread.inputBits[1] = true	// because of NC
			}
			if ((inputState & 0b0100) == 0b0100) {
				// INPUT3 set
				terminalThread.inputBits[2] = true
			} else {
				// INPUT3 not set
				terminalThread.inputBits[2] = false
			}
			// Same inversion as bit 1: a set mask bit stores false.
			if ((inputState & 0b1000) == 0b1000) {
				// INPUT4 set
				terminalThread.inputBits[3] = false	//because of NC
			} else {
				// INPUT4 not set
				terminalThread.inputBits[3] = true	//because of NC
			}
			// The power-off bit is stored as read in the full-mask path; unlike the single-pin
			// path, no shutdown is triggered from here.
			if ((inputState & 0b00010000) == 0b00010000) {
				// INPUTPowerOff set
				terminalThread.inputBits[4] = true
			} else {
				// INPUTPowerOff not set
				terminalThread.inputBits[4] = false
			}
			
			if ((inputState & 0b00100000) == 0b00100000) {
				// Input5 set
				terminalThread.inputBits[5] = true
			} else {
				// Input5 not set
				terminalThread.inputBits[5] = false
			}
			
			if ((inputState & 0b01000000) == 0b01000000) {
				// Input6 set
				terminalThread.inputBits[6] = true
			} else {
				// Input6 not set
				terminalThread.inputBits[6] = false
			}
			
			if ((inputState & 0b10000000) == 0b10000000) {
				// Input7 set
				terminalThread.inputBits[7] = true
			} else {
				// Input7 not set
				terminalThread.inputBits[7] = false
			}
			
		} else {
			// set specific input pin/bit due to change while running
			switch(pin) {
				// The empty case falls through to the next one, so INPUT1PIN and INPUT2PIN share
				// one body; the pin value itself is used as the index into the input bits.
				case IO.INPUT1PIN:
				// Any inputState above zero counts as active; zero or a negative value counts as
				// inactive.
				case IO.INPUT2PIN: terminalThread.inputBits[pin] = (inputState > 0)
								break
				case IO.INPUT3PIN:
				case IO.INPUT4PIN:								
				// These three pins are stored inverted: inputState 1 stores false and 0 stores
				// true. A pin matching none of the cases leaves every bit unchanged.
				case IO.INPUTPOWEROFFPIN: terminalThread.inputBits[pin] = !(inputState > 0)	// because of NC for pin 3 and 4
								break
			}
			
			// poweroff-button pressed?
			if (pin == IO.INPUTPOWEROFFPIN && terminalThread.inputBits[IO.INPUTPOWEROFFPIN] == true) {
				// Reached only when the power-off pin was reported on its own and its stored,
				// inverted bit is true, that is when inputState was zero or less.
				ClockworkTerminalRunner.printToFile("Input.doSomething() : poweroff-button pressed -> poweroff")
				// On a PC environment the shutdown is skipped, but the method still returns, so no
				// input actions run either way.
				if (ClockworkTerminalRunner.environment != ClockworkTerminalRunner.ENVIRONMENT_PC) {
					// Runs the system shutdown through the Command helper; it needs sudo rights
					// for the running user.
					new Command("sudo poweroff").execute()
				}
				// Leaves before the change detection and the input definitions, so no configured
				// action reacts to the power-off input.
				return
			}
		}
		// set boolean of changed inputbits
		for (int i = 0; i < 8; i++) {
			// Compares each current bit with its snapshot; a change in either direction marks the
			// input as changed.
			if (terminalThread.inputBits[i] != oldInputBits[i]) {
				// Example: bit 2 was false and is now true, so entry 2 becomes true; a repeated
				// report of the same level leaves it false.
				changedInputBits[i] = true
			}
		}
		
		// define closures for input actions
		Closure setRaspberryToAlarmSystemStateClosure = { Integer inputPin, boolean isInputSet, Integer antennaNumber ->
			Antenna antenna = terminalThread.getAntennaBySerialNumber(antennaNumber)
			if (antenna) {
				// The condition counts as met when the current bit equals isInputSet, for example
				// a true bit with an INPUTnSET condition.
				if (terminalThread.inputBits[inputPin] == true) {
					// Condition met: the alarm flag is raised and the antenna gets a settings
					// entry with all three flags false, timed for now.
					if (isInputSet == true) {
						// set alarmsystem
						// remove other antenna settings from buffer
						terminalThread.alarmSystemActivated = true
						// The null-safe call is redundant inside the antenna check but harmless;
						// the last argument is the current time in milliseconds.
						antenna?.addToSettings(false, false, false, 0, new Date().getTime())
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): alarmSystem enabled")
					} else {
						//remove alarmsystem
						// remove other antenna settings from buffer
						terminalThread.alarmSystemActivated = false
						// Condition not met (bit true, condition expects it clear): the alarm flag
						// is cleared and the first flag is passed as true.
						antenna?.addToSettings(true, false, false, 0, new Date().getTime())
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): alarmSystem disabled")
					}
				} else {
					// Bit false: a SET condition is not met, so the same clearing as the branch
					// above runs.
					if (isInputSet == true) {
						//remove alarmsystem
						// remove other antenna settings from buffer
						terminalThread.alarmSystemActivated = false
						// Same settings entry as in the other clearing branch, with the first flag
						// true.
						antenna?.addToSettings(true, false, false, 0, new Date().getTime())
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): alarmSystem disabled")
					} else {
						// set alarmsystem
						// remove other antenna settings from buffer
						terminalThread.alarmSystemActivated = true
						// With both the bit and the expected state false, the condition is met:
						// the flag is raised and the third flag is passed as true instead of the
						// first.
						antenna?.addToSettings(false, false, true, 0, new Date().getTime())
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): alarmSystem enabled")
					}
				}
			}
		}
		
		// Same match rule as the alarm closure: when the bit equals isInputSet the antenna is
		// disabled, otherwise it is enabled; an antenna that cannot be found by its number is left
		// alone.
		Closure disableAntennaClosure = { Integer inputPin, boolean isInputSet, Integer antennaNumber ->
			Antenna antenna = terminalThread.getAntennaBySerialNumber(antennaNumber)
			if (antenna) {
				// Every path here changes only the antenna's enabled flag, whatever the antenna
				// number; the log text names antenna1 in each case.
				if (terminalThread.inputBits[inputPin] == true) {
					// Match on a true bit: disable.
					if (isInputSet == true) {
						// disable antenna
						// remove other antenna settings from buffer
						antenna.setEnabled(false)
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): antenna1 disabled")
					} else {
						// enable antenna
						// remove other antenna settings from buffer
						antenna.setEnabled(true)
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): antenna1 enabled")
					}
				} else {
					// A false bit with a SET condition is a mismatch, so the antenna is enabled.
					if (isInputSet == true) {
						// enable antenna
						// remove other antenna settings from buffer
						antenna.setEnabled(true)
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): antenna1 enabled")
					} else {
						// disable antenna
						// remove other antenna settings from buffer
						antenna.setEnabled(false)
						ClockworkTerminalRunner.printToFile("TerminalThread.run(): antenna1 disabled")
					}
				}
			}
		}
		
		// Needs no antenna: a matched condition sets disableAntiPassBack to true and a mismatch
		// sets it to false, so the flag follows the input on every call.
		Closure disableAntiPassbackClosure = { Integer inputPin, boolean isInputSet ->
			if (terminalThread.inputBits[inputPin] == true) {
				// True bit and SET condition match, so anti-passback is switched off.
				if (isInputSet == true) {
					// set antipassback
					terminalThread.disableAntiPassBack = true
					ClockworkTerminalRunner.printToFile("TerminalThread.run(): (Input-)Antipassback disabled")
				} else {
					// unset antipassback
					// remove other antipassback settings from buffer
					terminalThread.disableAntiPassBack = false
					ClockworkTerminalRunner.printToFile("TerminalThread.run(): (Input-)Antipassback enabled")
				}
			} else {
				// False bit with a SET condition: mismatch, anti-passback switched back on.
				if (isInputSet == true) {
					// unset antipassback
					// remove other antipassback settings from buffer
					terminalThread.disableAntiPassBack = false
					ClockworkTerminalRunner.printToFile("TerminalThread.run(): (Input-)Antipassback enabled")
				} else {
					// set antipassback
					terminalThread.disableAntiPassBack = true
					ClockworkTerminalRunner.printToFile("TerminalThread.run(): (Input-)Antipassback disabled")
				}
			}
			
		}
		
		// Unlike the other closures, a mismatch does nothing; only a met condition pulses the
		// relay for 5000 ms and schedules matching antenna settings.
		Closure setRelayClosure = { Integer inputPin, boolean isInputSet, Integer antennaNumber, Integer relayNumber ->
			if (terminalThread.inputBits[inputPin] == true) {
				// True bit with a SET condition is the match that fires the pulse.
				if (isInputSet == true) {
					//set relay
					Antenna antenna = terminalThread.getAntennaBySerialNumber(antennaNumber)
					// Two antenna entries bracket the pulse: one now with the third flag set, one
					// 5000 ms later with the first flag set.
					antenna?.addToSettings(false, false, true, 0, new Date().getTime())
					// Example: a call at time t queues entries at t and at t + 5000.
					antenna?.addToSettings(true, false, false, 0, new Date().getTime() + 5000)
					
					// Uses the IO of the terminal from actionDetails, not the IO read in
					// doSomething; if that terminal or its IO is null, no relay entry is queued.
					IO ioOn = ioTerminal?.getIo()
					ioOn?.addToSettings(relayNumber, true, 0, new Date().getTime())
					IO ioOff = ioTerminal?.getIo()
					// The off entry uses the same relay number with a timestamp 5000 ms after the
					// on entry, which makes the relay pulse last five seconds.
					ioOff?.addToSettings(relayNumber, false, 0, new Date().getTime() + 5000)
					ClockworkTerminalRunner.printToFile("TerminalThread.run(): set Relay (inputPin=${inputPin}, isInputSet=${isInputSet}, antennaNumber=${antennaNumber}, relayNumber=${relayNumber}")
				} else {
					// no action
				}
			} else {
				// False bit: a SET condition does not match, so nothing happens; the NOTSET branch
				// below pulses exactly like the matched branch above.
				if (isInputSet == true) {
					// no action
				} else {
					// set relay
					Antenna antenna = terminalThread.getAntennaBySerialNumber(antennaNumber)
					antenna?.addToSettings(false, false, true, 0, new Date().getTime())
					antenna?.addToSettings(true, false, false, 0, new Date().getTime() + 5000)
					
					IO ioOn = ioTerminal?.getIo()
					ioOn?.addToSettings(relayNumber, true, 0, new Date().getTime())
					IO ioOff = ioTerminal?.getIo()
					ioOff?.addToSettings(relayNumber, false, 0, new Date().getTime() + 5000)
					ClockworkTerminalRunner.printToFile("TerminalThread.run(): set Relay (inputPin=${inputPin}, isInputSet=${isInputSet}, antennaNumber=${antennaNumber}, relayNumber=${relayNumber}")
				}
			}
		}
		
		// Each definition maps input conditions to action codes; a null list skips all actions.
		List<Map<String, Integer>> inputDefinitions = io.getInputDefinitions()
		
		// run the defined action for each input condition
		if (inputDefinitions != null) {
			// Definitions run in list order, and each one may trigger several actions.
			for (Map inputDefinition: inputDefinitions) {
				// A null definition is skipped; each entry's key is the condition and its value
				// the action.
				inputDefinition?.each{ condition, action -> 
					switch (action) {
						// The outer switch picks the action and the inner switch turns the
						// condition into a pin and an expected state; INPUTnSET maps to pin n with
						// true, INPUTnNOTSET to pin n with false. Conditions outside inputs 1 to 4
						// do nothing.
						case IO.ALARMSYSTEM_IS_ACTIVATED:	switch (condition) {
																case IO.INPUT1SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT1PIN, true, 1);	break
																case IO.INPUT1NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT1PIN, false, 1);	break
																case IO.INPUT2SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT2PIN, true, 1);	break
																case IO.INPUT2NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT2PIN, false, 1);	break
																case IO.INPUT3SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT3PIN, true, 1);	break
																case IO.INPUT3NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT3PIN, false, 1);	break
																case IO.INPUT4SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT4PIN, true, 1);	break
																case IO.INPUT4NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT4PIN, false, 1);	break
															}
															break
						// This action runs the same closure with the same arguments as the
						// activated case above.
						case IO.ALARMSYSTEM_IS_DEACTIVATED:	switch (condition) {
																case IO.INPUT1SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT1PIN, true, 1);	break
																case IO.INPUT1NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT1PIN, false, 1);	break
																case IO.INPUT2SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT2PIN, true, 1);	break
																case IO.INPUT2NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT2PIN, false, 1);	break
																case IO.INPUT3SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT3PIN, true, 1);	break
																case IO.INPUT3NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT3PIN, false, 1);	break
																case IO.INPUT4SET:		setRaspberryToAlarmSystemStateClosure(IO.INPUT4PIN, true, 1);	break
																case IO.INPUT4NOTSET:	setRaspberryToAlarmSystemStateClosure(IO.INPUT4PIN, false, 1);	break
															}
															break
						// Antenna 1 for every condition; DISABLEANTENNA2 below differs only in
						// passing antenna 2.
						case IO.DISABLEANTENNA1:			switch (condition) {
																case IO.INPUT1SET:		disableAntennaClosure(IO.INPUT1PIN, true, 1);		break
																case IO.INPUT1NOTSET:	disableAntennaClosure(IO.INPUT1PIN, false, 1);		break
																case IO.INPUT2SET:		disableAntennaClosure(IO.INPUT2PIN, true, 1);		break
																case IO.INPUT2NOTSET:	disableAntennaClosure(IO.INPUT2PIN, false, 1);		break
																case IO.INPUT3SET:		disableAntennaClosure(IO.INPUT3PIN, true, 1);		break
																case IO.INPUT3NOTSET:	disableAntennaClosure(IO.INPUT3PIN, false, 1);		break
																case IO.INPUT4SET:		disableAntennaClosure(IO.INPUT4PIN, true, 1);		break
																case IO.INPUT4NOTSET:	disableAntennaClosure(IO.INPUT4PIN, false, 1);		break
															}				
															break
						// Same mapping as DISABLEANTENNA1 but targets antenna 2.
						case IO.DISABLEANTENNA2:			switch (condition) {
																case IO.INPUT1SET:		disableAntennaClosure(IO.INPUT1PIN, true, 2);		break
																case IO.INPUT1NOTSET:	disableAntennaClosure(IO.INPUT1PIN, false, 2);		break
																case IO.INPUT2SET:		disableAntennaClosure(IO.INPUT2PIN, true, 2);		break
																case IO.INPUT2NOTSET:	disableAntennaClosure(IO.INPUT2PIN, false, 2);		break
																case IO.INPUT3SET:		disableAntennaClosure(IO.INPUT3PIN, true, 2);		break
																case IO.INPUT3NOTSET:	disableAntennaClosure(IO.INPUT3PIN, false, 2);		break
																case IO.INPUT4SET:		disableAntennaClosure(IO.INPUT4PIN, true, 2);		break
																case IO.INPUT4NOTSET:	disableAntennaClosure(IO.INPUT4PIN, false, 2);		break
															}
															break
						// No antenna number is needed, since anti-passback is a thread-wide flag.
						case IO.DISABLEANTIPASSBACK:		switch (condition) {
																case IO.INPUT1SET:		disableAntiPassbackClosure(IO.INPUT1PIN, true);		break
																case IO.INPUT1NOTSET:	disableAntiPassbackClosure(IO.INPUT1PIN, false);	break
																case IO.INPUT2SET:		disableAntiPassbackClosure(IO.INPUT2PIN, true);		break
																case IO.INPUT2NOTSET:	disableAntiPassbackClosure(IO.INPUT2PIN, false);	break
																case IO.INPUT3SET:		disableAntiPassbackClosure(IO.INPUT3PIN, true);		break
																case IO.INPUT3NOTSET:	disableAntiPassbackClosure(IO.INPUT3PIN, false);	break
																case IO.INPUT4SET:		disableAntiPassbackClosure(IO.INPUT4PIN, true);		break
																case IO.INPUT4NOTSET:	disableAntiPassbackClosure(IO.INPUT4PIN, false);	break
															}
															break
						// All relay actions use antenna 1 and pass their own action code as the
						// relay number, including the combined codes below.
						case IO.RELAY1:			switch (condition) {
																case IO.INPUT1SET:		setRelayClosure(IO.INPUT1PIN, true, 1, IO.RELAY1);		break
																case IO.INPUT1NOTSET:	setRelayClosure(IO.INPUT1PIN, false, 1, IO.RELAY1);		break
																case IO.INPUT2SET:		setRelayClosure(IO.INPUT2PIN, true, 1, IO.RELAY1);		break
																case IO.INPUT2NOTSET:	setRelayClosure(IO.INPUT2PIN, false, 1, IO.RELAY1);		break
																case IO.INPUT3SET:		setRelayClosure(IO.INPUT3PIN, true, 1, IO.RELAY1);		break
																case IO.INPUT3NOTSET:	setRelayClosure(IO.INPUT3PIN, false, 1, IO.RELAY1);		break
																case IO.INPUT4SET:		setRelayClosure(IO.INPUT4PIN, true, 1, IO.RELAY1);		break
																case IO.INPUT4NOTSET:	setRelayClosure(IO.INPUT4PIN, false, 1, IO.RELAY1);		break
															}
															break
						case IO.RELAY2:			switch (condition) {
																case IO.INPUT1SET:		setRelayClosure(IO.INPUT1PIN, true, 1, IO.RELAY2);		break
																case IO.INPUT1NOTSET:	setRelayClosure(IO.INPUT1PIN, false, 1, IO.RELAY2);		break
																case IO.INPUT2SET:		setRelayClosure(IO.INPUT2PIN, true, 1, IO.RELAY2);		break
																case IO.INPUT2NOTSET:	setRelayClosure(IO.INPUT2PIN, false, 1, IO.RELAY2);		break
																case IO.INPUT3SET:		setRelayClosure(IO.INPUT3PIN, true, 1, IO.RELAY2);		break
																case IO.INPUT3NOTSET:	setRelayClosure(IO.INPUT3PIN, false, 1, IO.RELAY2);		break
																case IO.INPUT4SET:		setRelayClosure(IO.INPUT4PIN, true, 1, IO.RELAY2);		break
																case IO.INPUT4NOTSET:	setRelayClosure(IO.INPUT4PIN, false, 1, IO.RELAY2);		break
															}
															break
						case IO.RELAY3:			switch (condition) {
																case IO.INPUT1SET:		setRelayClosure(IO.INPUT1PIN, true, 1, IO.RELAY3);		break
																case IO.INPUT1NOTSET:	setRelayClosure(IO.INPUT1PIN, false, 1, IO.RELAY3);		break
																case IO.INPUT2SET:		setRelayClosure(IO.INPUT2PIN, true, 1, IO.RELAY3);		break
																case IO.INPUT2NOTSET:	setRelayClosure(IO.INPUT2PIN, false, 1, IO.RELAY3);		break
																case IO.INPUT3SET:		setRelayClosure(IO.INPUT3PIN, true, 1, IO.RELAY3);		break
																case IO.INPUT3NOTSET:	setRelayClosure(IO.INPUT3PIN, false, 1, IO.RELAY3);		break
																case IO.INPUT4SET:		setRelayClosure(IO.INPUT4PIN, true, 1, IO.RELAY3);		break
																case IO.INPUT4NOTSET:	setRelayClosure(IO.INPUT4PIN, false, 1, IO.RELAY3);		break
															}
															break
						case IO.RELAY4:			switch (condition) {
																case IO.INPUT1SET:		setRelayClosure(IO.INPUT1PIN, true, 1, IO.RELAY4);		break
																case IO.INPUT1NOTSET:	setRelayClosure(IO.INPUT1PIN, false, 1, IO.RELAY4);		break
																case IO.INPUT2SET:		setRelayClosure(IO.INPUT2PIN, true, 1, IO.RELAY4);		break
																case IO.INPUT2NOTSET:	setRelayClosure(IO.INPUT2PIN, false, 1, IO.RELAY4);		break
																case IO.INPUT3SET:		setRelayClosure(IO.INPUT3PIN, true, 1, IO.RELAY4);		break
																case IO.INPUT3NOTSET:	setRelayClosure(IO.INPUT3PIN, false, 1, IO.RELAY4);		break
																case IO.INPUT4SET:		setRelayClosure(IO.INPUT4PIN, true, 1, IO.RELAY4);		break
																case IO.INPUT4NOTSET:	setRelayClosure(IO.INPUT4PIN, false, 1, IO.RELAY4);		break
															}
															break
						// The combined code is handed on as the relay number unchanged; how it
						// maps to physical relays is left to the IO settings.
						case IO.RELAY1plus2:	switch (condition) {
																case IO.INPUT1SET:		setRelayClosure(IO.INPUT1PIN, true, 1, IO.RELAY1plus2);		break
																case IO.INPUT1NOTSET:	setRelayClosure(IO.INPUT1PIN, false, 1, IO.RELAY1plus2);	break
																case IO.INPUT2SET:		setRelayClosure(IO.INPUT2PIN, true, 1, IO.RELAY1plus2);		break
																case IO.INPUT2NOTSET:	setRelayClosure(IO.INPUT2PIN, false, 1, IO.RELAY1plus2);	break
																case IO.INPUT3SET:		setRelayClosure(IO.INPUT3PIN, true, 1, IO.RELAY1plus2);		break
																case IO.INPUT3NOTSET:	setRelayClosure(IO.INPUT3PIN, false, 1, IO.RELAY1plus2);	break
																case IO.INPUT4SET:		setRelayClosure(IO.INPUT4PIN, true, 1, IO.RELAY1plus2);		break
																case IO.INPUT4NOTSET:	setRelayClosure(IO.INPUT4PIN, false, 1, IO.RELAY1plus2);	break
															}
															break
						// Same as the other relay actions with the four-relay code as the relay
						// number.
						case IO.RELAY1plus2plus3plus4:	switch (condition) {
																case IO.INPUT1SET:		setRelayClosure(IO.INPUT1PIN, true, 1, IO.RELAY1plus2plus3plus4);		break
																case IO.INPUT1NOTSET:	setRelayClosure(IO.INPUT1PIN, false, 1, IO.RELAY1plus2plus3plus4);		break
																case IO.INPUT2SET:		setRelayClosure(IO.INPUT2PIN, true, 1, IO.RELAY1plus2plus3plus4);		break
																case IO.INPUT2NOTSET:	setRelayClosure(IO.INPUT2PIN, false, 1, IO.RELAY1plus2plus3plus4);		break
																case IO.INPUT3SET:		setRelayClosure(IO.INPUT3PIN, true, 1, IO.RELAY1plus2plus3plus4);		break
																case IO.INPUT3NOTSET:	setRelayClosure(IO.INPUT3PIN, false, 1, IO.RELAY1plus2plus3plus4);		break
																case IO.INPUT4SET:		setRelayClosure(IO.INPUT4PIN, true, 1, IO.RELAY1plus2plus3plus4);		break
																case IO.INPUT4NOTSET:	setRelayClosure(IO.INPUT4PIN, false, 1, IO.RELAY1plus2plus3plus4);		break
															}
															break
						// Reports the raw pin and inputState of this call plus the matched
						// condition, without checking the input bits, so the notice goes out on
						// every call that reaches this definition.
						case IO.CHANGED_INPUT_STATE_WEBSERVICE:	switch (condition) {
																// The condition key is quoted because it is a plain
																// string key; pin and inputState are also taken as
																// string keys by the map literal.
																case IO.INPUT1SET:		EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT1SET]);		break
																case IO.INPUT1NOTSET:	EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT1NOTSET]);	break
																case IO.INPUT2SET:		EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT2SET]);		break
																case IO.INPUT2NOTSET:	EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT2NOTSET]);	break
																case IO.INPUT3SET:		EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT3SET]);		break
																case IO.INPUT3NOTSET:	EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT3NOTSET]);	break
																case IO.INPUT4SET:		EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT4SET]);		break
																case IO.INPUT4NOTSET:	EventService.sendChangedInputState(terminalThread, [pin: pin, inputState: inputState, "condition": IO.INPUT4NOTSET]);	break
															}
															break
						// Door feedback acts only when the condition's input changed in this call;
						// of all the conditions only INPUT3SET and INPUT4SET with a true bit do
						// more than log.
						case IO.DOOR_FEEDBACK_OPEN_ENTRANCE:switch (condition) {
																// Skipped unless the input's stored bit differs from
																// its snapshot, so repeated reports of the same
																// level are ignored.
																case IO.INPUT1SET:		if (changedInputBits[IO.INPUT1PIN]) {
																							if (terminalThread.inputBits[IO.INPUT1PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT1SET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT1SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT1NOTSET:	if (changedInputBits[IO.INPUT1PIN]) {
																							if (terminalThread.inputBits[IO.INPUT1PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT1NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT1NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT2SET:		if (changedInputBits[IO.INPUT2PIN]) {
																							if (terminalThread.inputBits[IO.INPUT2PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT2SET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT2SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT2NOTSET:	if (changedInputBits[IO.INPUT2PIN]) {
																							if (terminalThread.inputBits[IO.INPUT2PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT2NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT2NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																// Input 3 is stored inverted, so a true bit here
																// means the hardware input dropped to inactive in
																// this call.
																case IO.INPUT3SET:		if (changedInputBits[IO.INPUT3PIN]) {
																							if (terminalThread.inputBits[IO.INPUT3PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT3SET -> gesetzt")
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : terminalThread=" + terminalThread + ", ioTerminal=" + ioTerminal +", action=" + action)
																								// Passes the action code so stopOpening can check
																								// that the pending door event is an entrance
																								// opening.
																								Input.stopOpening(terminalThread, ioTerminal, action)
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT3SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT3NOTSET:	if (changedInputBits[IO.INPUT3PIN]) {
																							if (terminalThread.inputBits[IO.INPUT3PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT3NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT3NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																// Input 4 is also stored inverted; a true bit after
																// a change triggers stopOpening with the entrance
																// action.
																case IO.INPUT4SET:		if (changedInputBits[IO.INPUT4PIN]) {
																							if (terminalThread.inputBits[IO.INPUT4PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT4SET -> gesetzt")
																								Input.stopOpening(terminalThread, ioTerminal, action)
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT4SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT4NOTSET:	if (changedInputBits[IO.INPUT4PIN]) {
																							if (terminalThread.inputBits[IO.INPUT4PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT4NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_ENTRANCE - INPUT4NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
															}
															break
						// Same structure as the entrance feedback; stopOpening then only acts when
						// the pending door event is an exit opening.
						case IO.DOOR_FEEDBACK_OPEN_EXIT:	switch (condition) {
																case IO.INPUT1SET:		if (changedInputBits[IO.INPUT1PIN]) {
																							if (terminalThread.inputBits[IO.INPUT1PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT1SET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT1SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT1NOTSET:	if (changedInputBits[IO.INPUT1PIN]) {
																							if (terminalThread.inputBits[IO.INPUT1PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT1NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT1NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT2SET:		if (changedInputBits[IO.INPUT2PIN]) {
																							if (terminalThread.inputBits[IO.INPUT2PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT2SET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT2SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT2NOTSET:	if (changedInputBits[IO.INPUT2PIN]) {
																							if (terminalThread.inputBits[IO.INPUT2PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT2NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT2NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																// Same as the entrance case: a change to a true bit
																// on input 3 stops an exit opening.
																case IO.INPUT3SET:		if (changedInputBits[IO.INPUT3PIN]) {
																							if (terminalThread.inputBits[IO.INPUT3PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT3SET -> gesetzt")
																								Input.stopOpening(terminalThread, ioTerminal, action)
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT3SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT3NOTSET:	if (changedInputBits[IO.INPUT3PIN]) {
																							if (terminalThread.inputBits[IO.INPUT3PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT3NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT3NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT4SET:		if (changedInputBits[IO.INPUT4PIN]) {
																							if (terminalThread.inputBits[IO.INPUT4PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT4SET -> gesetzt")
																								Input.stopOpening(terminalThread, ioTerminal, action)
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT4SET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																case IO.INPUT4NOTSET:	if (changedInputBits[IO.INPUT4PIN]) {
																							if (terminalThread.inputBits[IO.INPUT4PIN] == true) {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT4NOTSET -> gesetzt")
																								// nothing to do
																							} else {
																								ClockworkTerminalRunner.printToFile("Input.doSomething() : DOOR_FEEDBACK_OPEN_EXIT - INPUT4NOTSET -> nicht gesetzt")
																								// nothing to do
																							}
																						}
																						break
																						
															}
															break
						// Unknown action codes are ignored, so unsupported definitions do not stop
						// the later ones.
						default:	break // nothing to do
					}
				}
			}
		}
	}
	
	/**
	 * Ends a running door opening only when the alarm system is off and the last door event's
	 * function matches myAction; it queues the resulting relay settings and returns true exactly
	 * when at least one setting was produced.
	 */
	public static boolean stopOpening(TerminalThread terminalThread, Terminal terminal, int myAction) {
		ClockworkTerminalRunner.printToFile("Input.doSomething() : stopOpening()")
		
		// Prefers the IO terminal tied to the given terminal and falls back to the thread's first
		// IO terminal when none is found.
		Terminal ioTerminal = terminalThread.getFirstIOTerminal(terminal)
		if (!ioTerminal) {
			// If both lookups fail, ioTerminal stays null and the stop request below fails when it
			// is reached.
			ioTerminal = terminalThread.getFirstIOTerminal()
		}
		// Only its current time in milliseconds is used, as the stop timestamp.
		Calendar cal = Calendar.getInstance()
		List<Map<String, Object>> relaySettings = new ArrayList<Map<String, Object>>()
		boolean doFunction = false
		
		// While the alarm system is active nothing is stopped and the method returns false.
		if (!terminalThread.alarmSystemActivated) {
			// A null function becomes 0.
			int function = terminalThread.lastDoorEvent.function ?: 0
			switch (function) {
				// Each open function accepts only its own feedback action; this file passes only
				// the entrance and exit actions, so the open-door case is reached only from other
				// callers.
				case IO.OPENDOOR:		if (myAction == IO.DOOR_FEEDBACK_OPEN_DOOR) doFunction = true
										break
				case IO.OPENENTRANCE:	if (myAction == IO.DOOR_FEEDBACK_OPEN_ENTRANCE) doFunction = true
										break
				case IO.OPENEXIT:		if (myAction == IO.DOOR_FEEDBACK_OPEN_EXIT) doFunction = true
										break
			}
		}
		// A mismatch leaves relaySettings empty, which makes the result false.
		if (doFunction) {
			// A door event without a code is not stopped.
			if (terminalThread.lastDoorEvent.code) {
				// The terminal service works out which relays to release; each returned map names
				// its IO terminal, relay, on/off state and timestamp.
				relaySettings += ioTerminal.terminalServiceInstance.stopDoorOpeningIO(ioTerminal, cal.getTimeInMillis(), terminalThread.lastDoorEvent.action)
				// Saves a fresh event copying code, pincode, type, entry and comment from the last
				// door event; the function and action are not copied.
				Event event = new Event(code: terminalThread.lastDoorEvent.code, pincode: terminalThread.lastDoorEvent.pincode, type: terminalThread.lastDoorEvent.type,
						entry: terminalThread.lastDoorEvent.entry, comment: terminalThread.lastDoorEvent.comment)
				EventService.save(terminalThread, event, terminalThread.lastDoorEvent)
			}
		}
		
		// each returns the list itself, and Groovy turns it into the boolean result: true when
		// non-empty, false when empty.
		return (relaySettings.each { Map relaySetting ->
			IO io = ((Terminal) relaySetting?.get("ioTerminal"))?.getIo()
			// Each setting goes to the IO of the terminal named in the map, which may differ from
			// ioTerminal; a map without an IO terminal is skipped.
			io?.addToSettings((int) relaySetting.get("relay"), (boolean) relaySetting.get("set"), 0, (long) relaySetting.get("timestamp"))
		})
	}

}
