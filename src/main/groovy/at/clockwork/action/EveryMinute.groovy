/*
 * Runs the once-a-minute housekeeping for one terminal thread and then drives its door outputs. On
 * production it logs free memory, CPU voltage and CPU temperature, keeping a running minimum and
 * maximum temperature. It then rebuilds the thread's generalOpen flag in a fixed order: it resets
 * the flag to false, lets week and day schedules set it, lets person-triggered open and close
 * overrides act or expire, and finally applies the generally-close and generally-open modes. Each
 * later stage can overwrite an earlier one. The final flags are pushed to the IO relays and to the
 * antenna.
 */
package at.clockwork.action

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.domain.DaySchedulerDoor
import at.clockwork.domain.DaySchedulerDoor2Detail
import at.clockwork.domain.service.CalendarService
import at.clockwork.domain.service.DaySchedulerDoorService
import at.clockwork.thread.TerminalThread
import at.clockwork.utility.ToolsService

import com.pi4j.system.SystemInfo

/**
 * Holds only static methods and no fields; all state read and written lives on the passed
 * TerminalThread, the IO and antenna terminals, and ClockworkTerminalRunner's statics.
 */
class EveryMinute {

    /**
     * ACTION_EVERY_MINUTE
     * wird jede Minute gerufen
     */
    static void doSomething(TerminalThread terminalThread, Map actionDetails) {
        // The whole body sits in one try, so any Exception thrown by a step ends this minute's
        // pass and is only printed. Steps that ran before it keep their effects.
        try {
            ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: action ACTION_EVERY_MINUTE")

            // Blocks the calling thread for one second before any work, so the timestamp taken
            // below comes at least a second after the action fired.
            Thread.sleep(1000)

            // Groovy's in operator does a membership test against the production environment
            // value, so hardware readings are taken and logged only in a matching environment.
            if (ClockworkTerminalRunner.getEnvironment() == ClockworkTerminalRunner.ENVIRONMENT_PRODUCTION) {
                // Assigning to an int converts the reading to a whole number; for example, a
                // reading of 47.8 is stored as 47.
                def int temperature = SystemInfo.getCpuTemperature() //in Grad Celsius
                // The minimum and maximum are kept in ClockworkTerminalRunner statics, so they
                // span every call since those values were set and are not limited to this minute.
                if (temperature < ClockworkTerminalRunner.getMinTemperature()) {
                    ClockworkTerminalRunner.setMinTemperature(temperature)
                }
                if (temperature > ClockworkTerminalRunner.getMaxTemperature()) {
                    ClockworkTerminalRunner.setMaxTemperature(temperature)
                }

                // One log line per minute with the hardware readings; it uses the truncated
                // temperature, not the raw one.
                ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: Free Memory=${SystemInfo.getMemoryFree()}, CPU Core Voltage=${SystemInfo.getCpuVoltage()}, CPU Temperature=${temperature}, minTemp=${ClockworkTerminalRunner.getMinTemperature()}, maxTemp=${ClockworkTerminalRunner.getMaxTemperature()}")
            }

            //Wochenscheduler & Tagesscheduler feststellen
            terminalThread.setGeneralOpen(false)

            // A single timestamp is taken so that the schedule window checks, the day-type lookup
            // and every minute-of-day comparison below see the same instant.
            def Date now = new Date()

            //WochenPlan
            terminalThread.getWeekSchedulerDoors().each { weekSchedulerDoor ->
                def boolean inTime = false

                // A week scheduler's validity window is chosen by which dates are set, and Groovy
                // treats a null date as false. With no dates it always applies. With only a start
                // it applies from that start onward, and with only an end it applies up to that
                // end. Both bounds are inclusive. Because the comparison includes the time of day,
                // an end date stored at 00:00 excludes the rest of that day.
                if (!weekSchedulerDoor.getStartDate() && !weekSchedulerDoor.getEndDate()) { //dauert immer
                    inTime = true
                } else if (weekSchedulerDoor.getStartDate() && !weekSchedulerDoor.getEndDate()) {
                    if (now >= weekSchedulerDoor.getStartDate()) {
                        inTime = true
                    }
                } else if (!weekSchedulerDoor.getStartDate() && weekSchedulerDoor.getEndDate()) {
                    if (now <= weekSchedulerDoor.getEndDate()) {
                        inTime = true
                    }
                } else if (weekSchedulerDoor.getStartDate() && weekSchedulerDoor.getEndDate()) {
                    if (now >= weekSchedulerDoor.getStartDate() && now <= weekSchedulerDoor.getEndDate()) {
                        inTime = true
                    }
                }

                // The day type comes from the calendar service for the start of today, so holidays
                // or special days can replace the plain weekday.
                if (inTime) {
                    def int dayType = CalendarService.getDayType(terminalThread, ToolsService.startOfDay(now))

                    //der jeweilige Tag der Woche
                    int daySchedulerDoorId = 0
                    // Types 1 to 7 select the Monday to Sunday day scheduler, and types 8 to 32
                    // select special days 1 to 25. Any other value matches no case and leaves the
                    // id at 0, which is still passed to inside().
                    switch (dayType) {
                        case 1:
                            daySchedulerDoorId = weekSchedulerDoor.getMondayId()
                            break
                        case 2:
                            daySchedulerDoorId = weekSchedulerDoor.getTuesdayId()
                            break
                        case 3:
                            daySchedulerDoorId = weekSchedulerDoor.getWednesdayId()
                            break
                        case 4:
                            daySchedulerDoorId = weekSchedulerDoor.getThursdayId()
                            break
                        case 5:
                            daySchedulerDoorId = weekSchedulerDoor.getFridayId()
                            break
                        case 6:
                            daySchedulerDoorId = weekSchedulerDoor.getSaturdayId()
                            break
                        case 7:
                            daySchedulerDoorId = weekSchedulerDoor.getSundayId()
                            break
                        case 8:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay1Id()
                            break
                        case 9:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay2Id()
                            break
                        case 10:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay3Id()
                            break
                        case 11:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay4Id()
                            break
                        case 12:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay5Id()
                            break
                        case 13:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay6Id()
                            break
                        case 14:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay7Id()
                            break
                        case 15:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay8Id()
                            break
                        case 16:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay9Id()
                            break
                        case 17:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay10Id()
                            break
                        case 18:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay11Id()
                            break
                        case 19:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay12Id()
                            break
                        case 20:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay13Id()
                            break
                        case 21:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay14Id()
                            break
                        case 22:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay15Id()
                            break
                        case 23:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay16Id()
                            break
                        case 24:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay17Id()
                            break
                        case 25:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay18Id()
                            break
                        case 26:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay19Id()
                            break
                        case 27:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay20Id()
                            break
                        case 28:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay21Id()
                            break
                        case 29:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay22Id()
                            break
                        case 30:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay23Id()
                            break
                        case 31:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay24Id()
                            break
                        case 32:
                            daySchedulerDoorId = weekSchedulerDoor.getSpecialDay25Id()
                            break
                    }

                    // The loop only ever sets generalOpen to true and never back to false. It is
                    // therefore an OR over all schedulers: if one valid scheduler covers the
                    // current minute, the door is open.
                    if (EveryMinute.inside(terminalThread, daySchedulerDoorId, now)) {
                        terminalThread.setGeneralOpen(true)
                    }
                }
            }

            // The office override is checked after the schedules, so while it stays active it
            // forces generalOpen true even outside scheduled times.
            if (terminalThread.getOfficeByPersonActive() == true) {
                def deactivateOfficeByPerson = false
                // Minutes since midnight in the JVM's default time zone; for example, 14:35 gives
                // 14 * 60 + 35 = 875.
                def nowTime = now.getHours() * 60 + now.getMinutes()

                def startOfficeWithEndTime = terminalThread.getStartOfficeWithEndTime()
                // An end time of 0 or less means no limit. The comparison is strict, so with an
                // end of 875 the override still holds at 14:35 and expires at 14:36.
                if (startOfficeWithEndTime > 0) {
                    if (nowTime > startOfficeWithEndTime) {
                        deactivateOfficeByPerson = true
                    }
                }

                // The maximum end time is a second, independent limit; whichever limit has passed
                // first triggers deactivation.
                def startOfficeWithMaxEndTime = terminalThread.getStartOfficeWithMaxEndTime()
                if (startOfficeWithMaxEndTime > 0) {
                    if (nowTime > startOfficeWithMaxEndTime) {
                        deactivateOfficeByPerson = true
                    }
                }

                if (deactivateOfficeByPerson) {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: automatic deactivate officeByPerson")

                    // Only the plain end time is reset to 0; the maximum end time keeps its value.
                    // The mode goes back to normal, which also disables the mode checks further
                    // down.
                    terminalThread.setOfficeByPersonActive(false)
                    terminalThread.setStartOfficeWithEndTime(0)
                    terminalThread.setMode(TerminalThread.NORMAL_MODE)
                } else {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: officeByPersonActive")
                    terminalThread.setGeneralOpen(true)
                }
            }

            // This follows the same expiry pattern as the office override. Expiry ends only this
            // override and resets the mode, but generalOpen may already be true from a schedule or
            // the office override.
            if (terminalThread.getGenerallyOpenByPersonActive() == true) {
                def deactivateGenerallyOpenByPerson = false
                def nowTime = now.getHours() * 60 + now.getMinutes()

                def startGenerallyOpenWithEndTime = terminalThread.getStartGenerallyOpenWithEndTime()
                if (startGenerallyOpenWithEndTime > 0) {
                    if (nowTime > startGenerallyOpenWithEndTime) {
                        deactivateGenerallyOpenByPerson = true
                    }
                }

                def startGenerallyOpenWithMaxEndTime = terminalThread.getStartGenerallyOpenWithMaxEndTime()
                if (startGenerallyOpenWithMaxEndTime > 0) {
                    if (nowTime > startGenerallyOpenWithMaxEndTime) {
                        deactivateGenerallyOpenByPerson = true
                    }
                }

                if (deactivateGenerallyOpenByPerson) {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: automatic deactivate generallyOpenByPerson")

                    terminalThread.setGenerallyOpenByPersonActive(false)
                    terminalThread.setStartGenerallyOpenWithEndTime(0)
                    terminalThread.setMode(TerminalThread.NORMAL_MODE)
                } else {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: generallyOpenByPersonActive")
                    terminalThread.setGeneralOpen(true)
                }
            }

            // This runs after both open overrides. While it is active it forces generalOpen false,
            // overriding schedules, the office override and the generally-open override.
            if (terminalThread.getGenerallyCloseByPersonActive() == true) {
                def deactivateGenerallyCloseByPerson = false
                def nowTime = now.getHours() * 60 + now.getMinutes()

                def startGenerallyCloseWithEndTime = terminalThread.getStartGenerallyCloseWithEndTime()
                if (startGenerallyCloseWithEndTime > 0) {
                    if (nowTime > startGenerallyCloseWithEndTime) {
                        deactivateGenerallyCloseByPerson = true
                    }
                }

                def startGenerallyCloseWithMaxEndTime = terminalThread.getStartGenerallyCloseWithMaxEndTime()
                if (startGenerallyCloseWithMaxEndTime > 0) {
                    if (nowTime > startGenerallyCloseWithMaxEndTime) {
                        deactivateGenerallyCloseByPerson = true
                    }
                }

                if (deactivateGenerallyCloseByPerson) {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: automatic deactivate generallyCloseByPerson")

                    terminalThread.setGenerallyCloseByPersonActive(false)
                    terminalThread.setStartGenerallyCloseWithEndTime(0)
                    terminalThread.setMode(TerminalThread.NORMAL_MODE)
                } else {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: generallyCloseByPersonActive")
                    terminalThread.setGeneralOpen(false)
                }
            }

            // Function 1 expiry is handled here only when the general settings' function-1 pincode
            // time is 0. Otherwise the flag is left untouched by this method. This branch never
            // changes generalOpen.
            if (terminalThread.getFunction1ByPersonActive() == true) {
                long activateFunction1PincodeTime = terminalThread.getGeneral()?.getActivateFunction1PincodeTime() ?: 0
                if (activateFunction1PincodeTime == 0) {
                    def deactivateFunction1ByPerson = false
                    def nowTime = now.getHours() * 60 + now.getMinutes()

                    def startFunction1WithEndTime = terminalThread.getStartFunction1WithEndTime()
                    if (startFunction1WithEndTime > 0) {
                        if (nowTime > startFunction1WithEndTime) {
                            deactivateFunction1ByPerson = true
                        }
                    }

                    def startFunction1WithMaxEndTime = terminalThread.getStartFunction1WithMaxEndTime()
                    if (startFunction1WithMaxEndTime > 0) {
                        if (nowTime > startFunction1WithMaxEndTime) {
                            deactivateFunction1ByPerson = true
                        }
                    }

                    // When the end time has passed, the flag is cleared and the mode is reset. The
                    // relay step below then switches the function-1 output off within the same
                    // pass.
                    if (deactivateFunction1ByPerson) {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: automatic deactivate function1ByPerson")

                        terminalThread.setFunction1ByPersonActive(false)
                        terminalThread.setStartFunction1WithEndTime(0)
                        terminalThread.setMode(TerminalThread.NORMAL_MODE)
                    } else {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: function1ByPersonActive")
                    }
                }
            }

            // This mirrors function 1 for function 2. It runs only when the general settings'
            // function-2 pincode time is 0, and it does not touch generalOpen.
            if (terminalThread.getFunction2ByPersonActive() == true) {
                long activateFunction2PincodeTime = terminalThread.getGeneral()?.getActivateFunction2PincodeTime() ?: 0
                if (activateFunction2PincodeTime == 0) {
                    def deactivateFunction2ByPerson = false
                    def nowTime = now.getHours() * 60 + now.getMinutes()

                    def startFunction2WithEndTime = terminalThread.getStartFunction2WithEndTime()
                    if (startFunction2WithEndTime > 0) {
                        if (nowTime > startFunction2WithEndTime) {
                            deactivateFunction2ByPerson = true
                        }
                    }

                    def startFunction2WithMaxEndTime = terminalThread.getStartFunction2WithMaxEndTime()
                    if (startFunction2WithMaxEndTime > 0) {
                        if (nowTime > startFunction2WithMaxEndTime) {
                            deactivateFunction2ByPerson = true
                        }
                    }

                    if (deactivateFunction2ByPerson) {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: automatic deactivate function2ByPerson")

                        terminalThread.setFunction2ByPersonActive(false)
                        terminalThread.setStartFunction2WithEndTime(0)
                        terminalThread.setMode(TerminalThread.NORMAL_MODE)
                    } else {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: function2ByPersonActive")
                    }
                }
            }

            // The mode checks come after all overrides, so an explicit mode has the last word on
            // generalOpen. If generally-open mode is active, it wins because it is checked last.
            if (terminalThread.getMode() == TerminalThread.GENERALLY_CLOSE_MODE) {
                ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: generallyCloseMode")
                terminalThread.setGeneralOpen(false)
            }

            if (terminalThread.getMode() == TerminalThread.GENERALLY_OPEN_MODE) {
                ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: generallyOpenMode")
                terminalThread.setGeneralOpen(true)
            }

            // IO Funktionen
            if (true) {
                // The IO and antenna terminals may each be absent. Most calls below use ?. so a
                // missing terminal just skips its settings.
                def Terminal ioTerminal = terminalThread.getFirstIOTerminal()
                def Terminal antennaTerminal = terminalThread.getFirstAntennaTerminal()

                // When the output definitions have changed, both relays are first switched off.
                // This keeps a relay that was moved to another function from holding its old state
                // until the loop below sets it again.
                if (ioTerminal?.getOutputDefinitionsChanged() == true) {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: outputDefinitionsChanged!!")
                    ioTerminal?.getIo()?.addToSettings(IO.RELAY1, false, 0, (new Date()).getTime()) //alles abschalten
                    ioTerminal?.getIo()?.addToSettings(IO.RELAY2, false, 0, (new Date()).getTime()) //alles abschalten
                    // This line is reached only with a non-null ioTerminal, because a null
                    // terminal makes the condition evaluate to null rather than true.
                    ioTerminal.setOutputDefinitionsChanged(false)
                }

                //Ausgänge
                def Integer relay = 0
                // Each output definition is a map from a function key to a relay number. The relay
                // variable is reassigned for every entry it handles, and function keys that no
                // case matches are ignored.
                ioTerminal?.getIo()?.getOutputDefinitions()?.each { outputDefinition -> //Funktionen der Relais
                    outputDefinition?.each { function, action ->
                        switch (function) {
                            // The relay follows the generalOpen flag computed above. When the
                            // relay is RELAY1 or the combined RELAY1plus2, the antenna also gets a
                            // setting, with its boolean flags reversed between the open and close
                            // branches.
                            case IO.GENERALOPEN: //dauerhaft offen
                                relay = (int) action
                                if (terminalThread.isGeneralOpen()) {
                                    ioTerminal?.getIo()?.addToSettings(relay, true, 0, (new Date()).getTime()) //aufmachen
                                    if (relay == IO.RELAY1 || relay == IO.RELAY1plus2) {
                                        antennaTerminal?.getAntenna()?.addToSettings(false, false, true, 0, (new Date()).getTime()) //aufmachen
                                    }
                                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: action ACTION_EVERY_MINUTE general open: oeffnen")
                                } else {
                                    ioTerminal?.getIo()?.addToSettings(relay, false, 0, (new Date()).getTime()) //zumachen
                                    if (relay == IO.RELAY1 || relay == IO.RELAY1plus2) {
                                        antennaTerminal?.getAntenna()?.addToSettings(true, false, false, 0, (new Date()).getTime()) //zumachen
                                    }
                                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: action ACTION_EVERY_MINUTE general open: schliessen")
                                }
                                break

                            // The relay follows the function-1 person flag, which may have just
                            // been cleared by the expiry check above.
                            case IO.FUNCTION_1:
                                relay = (int) action
                                if (terminalThread.getFunction1ByPersonActive()) {
                                    ioTerminal?.getIo()?.addToSettings(relay, true, 0, (new Date()).getTime()) //aufmachen
                                    if (relay == IO.RELAY1 || relay == IO.RELAY1plus2) {
                                        antennaTerminal?.getAntenna()?.addToSettings(false, false, true, 0, (new Date()).getTime()) //aufmachen
                                    }
                                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: action ACTION_EVERY_MINUTE function1: active")
                                } else {
                                    ioTerminal?.getIo()?.addToSettings(relay, false, 0, (new Date()).getTime()) //zumachen
                                    if (relay == IO.RELAY1 || relay == IO.RELAY1plus2) {
                                        antennaTerminal?.getAntenna()?.addToSettings(true, false, false, 0, (new Date()).getTime()) //zumachen
                                    }
                                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: action ACTION_EVERY_MINUTE function1: deactive")
                                }
                                // function1Active is copied from the person flag after the relay
                                // is driven, and only when a FUNCTION_1 output is defined. Without
                                // such a definition it keeps its previous value.
                                terminalThread.setFunction1Active(terminalThread.getFunction1ByPersonActive())
                                break

                            // Same handling as function 1, driven by the function-2 person flag.
                            case IO.FUNCTION_2:
                                relay = (int) action
                                if (terminalThread.getFunction2ByPersonActive()) {
                                    ioTerminal?.getIo()?.addToSettings(relay, true, 0, (new Date()).getTime()) //aufmachen
                                    if (relay == IO.RELAY1 || relay == IO.RELAY1plus2) {
                                        antennaTerminal?.getAntenna()?.addToSettings(false, false, true, 0, (new Date()).getTime()) //aufmachen
                                    }
                                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: action ACTION_EVERY_MINUTE function2: active")
                                } else {
                                    ioTerminal?.getIo()?.addToSettings(relay, false, 0, (new Date()).getTime()) //zumachen
                                    if (relay == IO.RELAY1 || relay == IO.RELAY1plus2) {
                                        antennaTerminal?.getAntenna()?.addToSettings(true, false, false, 0, (new Date()).getTime()) //zumachen
                                    }
                                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.getTerminalOffset()}: action ACTION_EVERY_MINUTE function2: deactive")
                                }
                                // function2Active is updated only when a FUNCTION_2 output is
                                // defined, mirroring the state just sent to the relay.
                                terminalThread.setFunction2Active(terminalThread.getFunction2ByPersonActive())
                                break
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so a failure after the schedule step can
            // leave generalOpen changed without the relays having been updated in this pass.
            e.printStackTrace()
        }
    }

    /**
     * Checks whether the current minute falls in any time range of the day scheduler with the
     * given id, scanning every matching scheduler and each of its detail ranges and returning on
     * the first hit.
     */
    static boolean inside(TerminalThread terminalThread, int daySchedulerDoorId, Date now) {
        // Start and end of each range are compared as minutes since midnight, using the same
        // formula as the caller.
        def nowTime = now.getHours() * 60 + now.getMinutes()
        // If the lookup finds nothing, for example when the caller's switch left the id at 0, the
        // loops do not run and the method returns false.
        for (DaySchedulerDoor daySchedulerDoor in DaySchedulerDoorService.findAllById(terminalThread, daySchedulerDoorId)) {
            // Both range ends are inclusive; for example, with 480 to 1020 (08:00 to 17:00), 17:00
            // gives 1020 and is inside, while 17:01 is not. A range whose start is after its end,
            // such as one crossing midnight, never matches.
            for (DaySchedulerDoor2Detail daySchedulerDoor2Detail in daySchedulerDoor.getDaySchedulerDoor2Details()) {
                //passt nowTime in RANGE?
                if (daySchedulerDoor2Detail.getStart() <= nowTime && daySchedulerDoor2Detail.getEnd() >= nowTime) {
                    return true
                }
            }
        }

        // This is reached only when no range in any matching scheduler covers the current minute.
        return false
    }
}
