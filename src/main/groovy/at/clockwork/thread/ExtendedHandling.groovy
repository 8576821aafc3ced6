/*
 * Serves one socket connection for a terminal. The thread polls the socket, gathers incoming bytes
 * into a buffer and reacts to text commands until QUIT arrives or 60 seconds pass without data. A
 * roomAntiPassBack message with code, timestamp and entry flag becomes an Event and a DoorEvent,
 * which are saved through EventService for the owning TerminalThread. Read commands call the
 * output methods, which write the terminal's settings, identifications, schedules, calendars,
 * input conditions and functions back as CR LF separated text. The streams opened in run are
 * shared with those methods, and the socket is closed when run ends.
 */
package at.clockwork.thread

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.domain.DaySchedulerDoor
import at.clockwork.domain.DaySchedulerDoor2Detail
import at.clockwork.domain.DaySchedulerPerson2Detail
import at.clockwork.domain.DoorEvent
import at.clockwork.domain.Event
import at.clockwork.domain.General
import at.clockwork.domain.Identification
import at.clockwork.domain.service.EventService
import at.clockwork.transfer.gwtTransfer.client.enumeration.EventTypeEnum
import at.clockwork.utility.Command
import at.clockwork.utility.ToolsService
import groovy.transform.CompileStatic

@CompileStatic
class ExtendedHandling extends Thread {

  /**
   * Owning terminal. The output methods report its state, and anti-pass-back events are saved on
   * its behalf.
   */
  private TerminalThread terminalThread

  private Socket socket
  /**
   * Both streams are set in run and used by every output method, so those methods need run to have
   * started first. Until then the streams are null.
   */
  private InputStream inputStream
  private OutputStream outputStream

  /**
   * Only stores the references and names the thread after the terminal offset. The socket streams
   * are not touched until run.
   */
  ExtendedHandling(TerminalThread terminalThread, Socket socket) {
    name = "Thread-ExtendedServerHandling-" + terminalThread.getTerminalOffset()
    this.terminalThread = terminalThread
    this.socket = socket
    ClockworkTerminalRunner.printToFile("ExtendedServerHandling(" + terminalThread + ", " + socket + ")")
  }

  /**
   * Polling loop. Each pass either appends newly available bytes and reads the whole buffer again,
   * or sleeps 10 ms. The buffer is cleared after each recognised command, so a command split
   * across fragments still matches once it is complete. For example, "getDa" followed by "te\r\n"
   * gives "getDate\r\n".
   */
  void run() {
    try {
      inputStream = socket.getInputStream()
      outputStream = socket.getOutputStream()

      // Idle timeout in milliseconds. The deadline is pushed forward by this amount whenever bytes
      // arrive, so the connection ends only after 60 s of silence.
      long timeWaiting = 60000
      long timestampEnd = (new Date().getTime()) + timeWaiting
      int availableBytes = 0
      // input holds every byte received since the last handled command. It grows across fragments
      // and is reset to an empty array by each command that is handled.
      byte[] input = new byte[0]
      byte[] previousInput = new byte[0]
      String sInput
      String output
      String[] information
      String code
      long timestamp
      DoorEvent doorEvent
      Event event

      boolean quit = false
      while (!quit && (new Date().getTime()) < timestampEnd) {
        // available() does not block, so the loop can check the deadline between reads instead of
        // waiting inside read.
        availableBytes = inputStream.available()
        if (availableBytes > 0) {

          // Any received data restarts the 60 s window, even if it turns out to be an unknown
          // command.
          timestampEnd = (new Date().getTime()) + timeWaiting

          byte[] fragment = new byte[availableBytes]
          inputStream.read(fragment)

          // append the new fragment to the bytes received so far
          previousInput = new byte[input.length]
          // The old buffer is copied aside before input is replaced by a larger array. With 3
          // bytes buffered and 4 new ones, the new array holds 7 bytes: the old bytes at 0..2 and
          // the fragment at 3..6.
          System.arraycopy(input, 0, previousInput, 0, input.length)

          input = new byte[input.length + availableBytes]

          System.arraycopy(previousInput, 0, input, 0, previousInput.length)
          System.arraycopy(fragment, 0, input, previousInput.length, availableBytes)

          // The whole accumulated buffer, not just the new fragment, is decoded with the platform
          // default charset and examined again on every pass.
          sInput = new String(input)

          // QUIT anywhere in the buffer, even inside other text, ends the loop, and nothing else
          // in that buffer is processed.
          if (sInput.indexOf("QUIT") >= 0)
            quit = true
          else {
            ClockworkTerminalRunner.printToFile("ExtendedServerHandling: " + sInput)

            // Matched anywhere in the buffer and tested before the exact-match commands, so a
            // message carrying fields never reaches the switch.
            if (sInput.indexOf("roomAntiPassBack;") >= 0) {
              information = sInput.split(";")
              // Expects exactly prefix, code, timestamp and entry flag. For example,
              // "roomAntiPassBack;4711;1700000000000;true" splits into four parts. Any other count
              // leaves input untouched, so later fragments are appended and the buffer is split
              // again on the next pass. split drops trailing empty strings, so a message ending in
              // a semicolon yields fewer than four parts.
              if (information.size() == 4) {
                code = information[1]
                Identification identification = new Identification()
                identification.setCode(code)
                // ToolsService parses the timestamp and the flag. The last field is passed as
                // received, including any line ending that came with it.
                timestamp = ToolsService.newLong(information[2])
                boolean entered = ToolsService.newBoolean(information[3])
                // The DoorEvent carries the identification, the direction and the time of the
                // passage reported for this code.
                doorEvent = new DoorEvent()
                doorEvent.setIdentification(identification)
                doorEvent.setEntry(entered)
                doorEvent.setTimestamp(timestamp)

                // The Event is typed as an entrance state set by another terminal, with an empty
                // pincode. It is saved together with the DoorEvent on behalf of this terminal.
                event = new Event()
                event.setCode(code)
                event.setPincode("")
                event.setType(EventTypeEnum.SET_ENTRANCE_STATE_BY_OTHER_TERMINAL)
                event.setEntry(entered)
                event.setComment("SET_ENTRANCE_STATE_BY_OTHER_TERMINAL")

                EventService.save(terminalThread, event, doorEvent)
                // The buffer is cleared only after a complete message has been saved, so the next
                // message starts from empty.
                input = new byte[0]

                ClockworkTerminalRunner.printToFile("ExtendedServerHandling: roomAntiPassBack(): code=" + code + ", timestamp=" + timestamp + "; entered=" + entered)
              }
            }
            else {
              // Matching is exact on the whole buffer, and each command is accepted bare or
              // followed by CR LF. A command with extra spaces, or ending only in LF, matches no
              // case.
              switch (sInput) {
                // A bare roomAntiPassBack without fields is just discarded.
                case "roomAntiPassBack" :
                case "roomAntiPassBack\r\n" :
                  input = new byte[0]
                  break

                case "REBOOT" :
                case "REBOOT\r\n" :
                  // On the PC environment the reboot is skipped, but the command is still
                  // consumed.
                  if (ClockworkTerminalRunner.environment != ClockworkTerminalRunner.ENVIRONMENT_PC) {
                    Command command = new Command("sudo reboot")
                    command.execute()
                  }

                  input = new byte[0]
                  break

                // STOP only discards the buffer here; this thread keeps polling.
                case "STOP" :
                case "STOP\r\n" :
                  input = new byte[0]
                  break

                case "getAll" :
                case "getAll\r\n" :
                  // Sends the sections in a fixed order: date, general, identifications with
                  // authorisation, door and person week and day schedulers, calendars, input
                  // conditions, functions. The plain identification list is not part of this.
                  outputDate(terminalThread)
                  outputGeneral(terminalThread)
                  outputIdentificationsWithAuthorisation(terminalThread)
                  outputWeekSchedulerDoors(terminalThread)
                  outputDaySchedulerDoors(terminalThread)
                  outputWeekSchedulerPersons(terminalThread)
                  outputDaySchedulerPersons(terminalThread)
                  outputCalendars(terminalThread)
                  outputInputConditions(terminalThread)
                  outputFunctions(terminalThread)
                  input = new byte[0]
                  break

                case "getIdentifications" :
                case "getIdentifications\r\n" :
                  outputIdentifications(terminalThread)
                  input = new byte[0]
                  break

                case "getIdentificationsWithAuthorisation" :
                case "getIdentificationsWithAuthorisation\r\n" :
                  outputIdentificationsWithAuthorisation(terminalThread)
                  input = new byte[0]
                  break

                case "getGeneral" :
                case "getGeneral\r\n" :
                  outputGeneral(terminalThread)
                  input = new byte[0]
                  break

                case "getDate" :
                case "getDate\r\n" :
                  outputDate(terminalThread)
                  input = new byte[0]
                  break

                case "getWeekSchedulerDoors" :
                case "getWeekSchedulerDoors\r\n" :
                  outputWeekSchedulerDoors(terminalThread)
                  input = new byte[0]
                  break

                case "getDaySchedulerDoors" :
                case "getDaySchedulerDoors\r\n" :
                  outputDaySchedulerDoors(terminalThread)
                  input = new byte[0]
                  break

                case "getWeekSchedulerPersons" :
                case "getWeekSchedulerPersons\r\n" :
                  outputWeekSchedulerPersons(terminalThread)
                  input = new byte[0]
                  break

                case "getDaySchedulerPersons" :
                case "getDaySchedulerPersons\r\n" :
                  outputDaySchedulerPersons(terminalThread)
                  input = new byte[0]
                  break

                case "getCalendars" :
                case "getCalendars\r\n" :
                  outputCalendars(terminalThread)
                  input = new byte[0]
                  break

                case "getInputConditions" :
                case "getInputConditions\r\n" :
                  outputInputConditions(terminalThread)
                  input = new byte[0]
                  break

                case "getFunctions" :
                case "getFunctions\r\n" :
                  outputFunctions(terminalThread)
                  input = new byte[0]
                  break
              }

              // a complete line (ending with CR LF) that matched no command
              if (input.size() >= 2) {
                if (input[input.size() - 2] == 13 && input[input.size() - 1] == 10) {
                  input = new byte[0]
                  // The reply echoes the buffered text, including its CR LF, before the closing
                  // line break.
                  output = "command " + sInput + " is unknown}\r\n"
                  outputStream.write(output.getBytes())
                }
              }
            }
          }
        }
        else {
          // No data arrived, so the thread waits 10 ms before polling again. An interrupt is only
          // logged, and the loop goes on until the deadline or QUIT.
          try {
            sleep(10)
          }
          catch (InterruptedException ie) {
            ClockworkTerminalRunner.printToFile(ie.getMessage())
            ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
          }
        }
      }
    }
    catch (IOException ie) {
      // I/O and other failures are only logged, and the finally block still closes the connection.
      ClockworkTerminalRunner.printToFile(ie.getMessage())
      ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
    }
    catch (Exception e) {
      ClockworkTerminalRunner.printToFile(e.getMessage())
      ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
    }
    finally {
      try {
        // The 100 ms pause comes before the close calls. The null-safe calls cover a failure that
        // happened before the streams were obtained.
        sleep(100)

        inputStream?.close()
        outputStream?.close()

        socket.close()
      }
      catch (InterruptedException ie) {
        ClockworkTerminalRunner.printToFile(ie.getMessage())
        ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
      }
      catch (IOException ie) {
        ClockworkTerminalRunner.printToFile(ie.getMessage())
        ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
      }
    }
  }

  /**
   * Lists every identification ordered by code, with one write per identification: a summary line,
   * then one indented line per week scheduler assignment. Start or end timestamps of 0 or less
   * print as empty. For example, start 0 with a set end prints "startDate=, endDate=" followed by
   * the formatted end. lastIdentification is printed as a Date built from its millisecond value.
   */
  void outputIdentifications(TerminalThread terminalThread) {
    outputStream.write("\r\nIDENTIFICATIONS:\r\n".getBytes())

    String output

    // Each identification's text is built in full before it is written, so its lines go out
    // together.
    terminalThread.getIdentifications().sort { it.code }.each { identification ->
      output =
          "code=" + identification.getCode() +
              ", pincode=" + identification.getPincode() +
              ", flags1=" + identification.getFlags1() +
              ", flags2=" + identification.getFlags2() +
              ", entered=" + identification.getEntered() +
              ", lastIdentification=" + new Date(identification.getLastIdentification()) + "\r\n"
      identification.weekSchedulerPersonList.each { weekSchedulerPersonItem ->
        output +=
            "  weekSchedulerPersonId=" + weekSchedulerPersonItem.getWeekSchedulerPersonId() +
                ", startDate=" + (weekSchedulerPersonItem.getStartTimestamp() > 0 ? new Date(weekSchedulerPersonItem.getStartTimestamp()).format("dd.MM.yyyy HH:mm") : "") +
                ", endDate=" + (weekSchedulerPersonItem.getEndTimestamp() > 0 ? new Date(weekSchedulerPersonItem.getEndTimestamp()).format("dd.MM.yyyy HH:mm") : "") + "\r\n"
      }

      outputStream.write(output.getBytes())
    }
  }

  /**
   * Same format as outputIdentifications with identificationTypeId added, restricted to
   * identifications that have at least one week scheduler assignment.
   */
  void outputIdentificationsWithAuthorisation(TerminalThread terminalThread) {
    outputStream.write("\r\nIDENTIFICATIONS_WITH_AUTHORISATION:\r\n".getBytes())

    String output

    terminalThread.getIdentifications().findAll { it.weekSchedulerPersonList.size() > 0 }.sort { it.code }.each { identification ->
      output =
          "code=" + identification.getCode() +
              ", pincode=" + identification.getPincode() +
              ", identificationTypeId=" + identification.getIdentificationTypeId() +
              ", flags1=" + identification.getFlags1() +
              ", flags2=" + identification.getFlags2() +
              ", entered=" + identification.getEntered() +
              ", lastIdentification=" + new Date(identification.getLastIdentification()) + "\r\n"
      identification.weekSchedulerPersonList.each { weekSchedulerPersonItem ->
        output +=
            "  weekSchedulerPersonId=" + weekSchedulerPersonItem.getWeekSchedulerPersonId() +
                ", startDate=" + (weekSchedulerPersonItem.getStartTimestamp() > 0 ? new Date(weekSchedulerPersonItem.getStartTimestamp()).format("dd.MM.yyyy HH:mm") : "") +
                ", endDate=" + (weekSchedulerPersonItem.getEndTimestamp() > 0 ? new Date(weekSchedulerPersonItem.getEndTimestamp()).format("dd.MM.yyyy HH:mm") : "") + "\r\n"
      }

      outputStream.write(output.getBytes())
    }
  }

  /**
   * One block that mixes stored configuration from General with live state read from the
   * TerminalThread, one name=value per CR LF line, sent in a single write.
   */
  void outputGeneral(TerminalThread terminalThread) {
    outputStream.write("\r\nGENERAL:\r\n".getBytes())

    General general = terminalThread.getGeneral()

    String output =
        "hostname=" + general.getHostname() + ", \r\n" +
            "address=" + general.getAddress() + ", \r\n" +
            "generalOpen=" + terminalThread.isGeneralOpen() + ", \r\n" +
            "onlineMode=" + terminalThread.isOnlineMode() + ", \r\n" +
            "function1Active=" + terminalThread.isFunction1Active() + ", \r\n" +
            "function2Active=" + terminalThread.isFunction2Active() + ", \r\n" +
            "preparedAction=" + terminalThread.getPreparedAction() + ", \r\n" +
            "startOfficeWithEndTime=" + terminalThread.getStartOfficeWithEndTime() + ", \r\n" +
            "startOfficeWithMaxEndTime=" + terminalThread.getStartOfficeWithMaxEndTime() + ", \r\n" +
            "startFunction1WithEndTime=" + terminalThread.getStartFunction1WithEndTime() + ", \r\n" +
            "startFunction1WithMaxEndTime=" + terminalThread.getStartFunction1WithMaxEndTime() + ", \r\n" +
            "startFunction2WithEndTime=" + terminalThread.getStartFunction2WithEndTime() + ", \r\n" +
            "startFunction2WithMaxEndTime=" + terminalThread.getStartFunction2WithMaxEndTime() + ", \r\n" +
            "preparedComment=" + terminalThread.getPreparedComment() + ", \r\n" +
            "lastActionTimestamp=" + terminalThread.getLastActionTimestamp() + ", \r\n" +
            "officeByPersonActive=" + terminalThread.isOfficeByPersonActive() + ", \r\n" +
            "generallyOpenByPersonActive=" + terminalThread.isGenerallyOpenByPersonActive() + ", \r\n" +
            "function1ByPersonActive=" + terminalThread.isFunction1ByPersonActive() + ", \r\n" +
            "function2ByPersonActive=" + terminalThread.isFunction2ByPersonActive() + ", \r\n" +
            "firmwareConfiguration=" + terminalThread.getFirmwareConfiguration() + ", \r\n" +
            "heartbeatThreadCounter=" + terminalThread.getHeartbeatThreadCounter() + ", \r\n" +
            "heartbeatCommunicationCounter=" + terminalThread.getHeartbeatCommunicationCounter() + ", \r\n" +
            "antiPassBack=" + terminalThread.isAntiPassBack() + ", \r\n" +
            "disableAntiPassBack=" + terminalThread.isDisableAntiPassBack() + ", \r\n" +
            "alarmSystemActivated=" + terminalThread.isAlarmSystemActivated() + ", \r\n" +
            "sleepTerminalThread=" + terminalThread.getSleepTerminalThread() + ", \r\n" +
            "unlockingTime=" + general.getUnlockingTime() + ", \r\n" +
            "weekSchedulerDoorId=" + general.getWeekSchedulerDoorId() + ", \r\n" +
            "activateOfficePincode=" + general.getActivateOfficePincode() + ", \r\n" +
            "activateOfficePincodeWaitingPeriod=" + general.getActivateOfficePincodeWaitingPeriod() + ",\r\n" +
            "activateOfficeWithEndPincode=" + general.getActivateOfficeWithEndPincode() + ", \r\n" +
            "activateOfficeWithEndPincodeWaitingPeriod=" + general.getActivateOfficeWithEndPincodeWaitingPeriod() + ",\r\n" +
            "deactivateOfficePincode=" + general.getDeactivateOfficePincode() + ", \r\n" +
            "deactivateOfficePincodeWaitingPeriod=" + general.getDeactivateOfficePincodeWaitingPeriod() + ",\r\n" +
            "activateGenerallyOpenPincode=" + general.getActivateGenerallyOpenPincode() + ", \r\n" +
            "activateGenerallyOpenPincodeWaitingPeriod=" + general.getActivateGenerallyOpenPincodeWaitingPeriod() + ",\r\n" +
            "deactivateGenerallyOpenPincode=" + general.getDeactivateGenerallyOpenPincode() + ", \r\n" +
            "deactivateGenerallyOpenPincodeWaitingPeriod=" + general.getDeactivateGenerallyOpenPincodeWaitingPeriod() + ",\r\n" +
            "activateAlarmsystemPincode=" + general.getActivateAlarmsystemPincode() + ", \r\n" +
            "activateAlarmsystemPincodeWaitingPeriod=" + general.getActivateAlarmsystemPincodeWaitingPeriod() + ",\r\n" +
            "deactivateAlarmsystemPincode=" + general.getDeactivateAlarmsystemPincode() + ", \r\n" +
            "deactivateAlarmsystemPincodeWaitingPeriod=" + general.getDeactivateAlarmsystemPincodeWaitingPeriod() + ",\r\n" +
            "activateFunction1Pincode=" + general.getActivateFunction1Pincode() + ", \r\n" +
            "activateFunction1PincodeWaitingPeriod=" + general.getActivateFunction1PincodeWaitingPeriod() + ",\r\n" +
            "activateFunction1PincodeTime=" + general.getActivateFunction1PincodeTime() + ",\r\n" +
            "activateFunction1WithEndPincode=" + general.getActivateFunction1WithEndPincode() + ", \r\n" +
            "activateFunction1WithEndPincodeWaitingPeriod=" + general.getActivateFunction1WithEndPincodeWaitingPeriod() + ",\r\n" +
            "deactivateFunction1Pincode=" + general.getDeactivateFunction1Pincode() + ", \r\n" +
            "deactivateFunction1PincodeWaitingPeriod=" + general.getDeactivateFunction1PincodeWaitingPeriod() + ",\r\n" +
            "activateFunction2Pincode=" + general.getActivateFunction2Pincode() + ", \r\n" +
            "activateFunction2PincodeWaitingPeriod=" + general.getActivateFunction2PincodeWaitingPeriod() + ",\r\n" +
            "activateFunction2PincodeTime=" + general.getActivateFunction2PincodeTime() + ",\r\n" +
            "activateFunction2WithEndPincode=" + general.getActivateFunction2WithEndPincode() + ", \r\n" +
            "activateFunction2WithEndPincodeWaitingPeriod=" + general.getActivateFunction2WithEndPincodeWaitingPeriod() + ",\r\n" +
            "deactivateFunction2Pincode=" + general.getDeactivateFunction2Pincode() + ", \r\n" +
            "deactivateFunction2PincodeWaitingPeriod=" + general.getDeactivateFunction2PincodeWaitingPeriod() + "\r\n"

    outputStream.write(output.getBytes())
  }

  /**
   * Reports this machine's current local time with milliseconds. terminalThread is not used.
   */
  void outputDate(TerminalThread terminalThread) {
    outputStream.write("\r\nDATE:\r\n".getBytes())

    String output = "date=" + new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + "\r\n"

    outputStream.write(output.getBytes())
  }

  /**
   * One line per week scheduler, sorted by id. The line holds the day scheduler ids for Monday to
   * Sunday separated by " / ", then, after " // ", those of the two special days. For example:
   * "id=1, 2 / 2 / 2 / 2 / 2 / 3 / 3 // 4 / 4".
   */
  void outputWeekSchedulerDoors(TerminalThread terminalThread) {
    outputStream.write("\r\nWEEK_SCHEDULER_DOORS:\r\n".getBytes())

    String output

    terminalThread.getWeekSchedulerDoors().sort { it.id }.each { weekSchedulerDoor ->

      output =
          "id=" + weekSchedulerDoor.getId() +
              ", " + weekSchedulerDoor.getMondayId() + " / " + weekSchedulerDoor.getTuesdayId() + " / " + weekSchedulerDoor.getWednesdayId() + " / " + weekSchedulerDoor.getThursdayId() + " / " + weekSchedulerDoor.getFridayId() + " / " + weekSchedulerDoor.getSaturdayId() + " / " + weekSchedulerDoor.getSundayId() +
              " // " + weekSchedulerDoor.getSpecialDay1Id() + " / " + weekSchedulerDoor.getSpecialDay2Id() + "\r\n"

      outputStream.write(output.getBytes())
    }
  }

  /**
   * Sorted by id. Each door day scheduler's id line is followed by its detail intervals in
   * collection order, each detail on two indented lines.
   */
  void outputDaySchedulerDoors(TerminalThread terminalThread) {
    outputStream.write("\r\nDAY_SCHEDULER_DOORS:\r\n".getBytes())

    String output

    terminalThread.getDaySchedulerDoors().sort { it.id }.each { DaySchedulerDoor daySchedulerDoor ->

      output = "id=" + daySchedulerDoor.getId() + "\r\n"

      daySchedulerDoor.getDaySchedulerDoor2Details().each { DaySchedulerDoor2Detail daySchedulerDoor2Detail ->
        output +=
            "  start=" + daySchedulerDoor2Detail.getStart() + ", end=" + daySchedulerDoor2Detail.getEnd() + ", \r\n" +
                "   activateByFirstAccess=" + daySchedulerDoor2Detail.getActivateByFirstAccess() + ", activateBeforeFirstAccess=" + daySchedulerDoor2Detail.getActivateBeforeFirstAccess() + ", manualActivationOfGenerallyOpen=" + daySchedulerDoor2Detail.getManualActivationOfGenerallyOpen() + "\r\n"
      }

      outputStream.write(output.getBytes())
    }
  }

  /**
   * Same layout as the door week schedulers, with the access schedule enum printed after the id.
   */
  void outputWeekSchedulerPersons(TerminalThread terminalThread) {
    outputStream.write("\r\nWEEK_SCHEDULER_PERSONS:\r\n".getBytes())

    String output

    terminalThread.getWeekSchedulerPersons().sort { it.id }.each { weekSchedulerPerson ->

      output =
          "id=" + weekSchedulerPerson.getId() + ", " + weekSchedulerPerson.getChiploxPersonAccessScheduleEnum() + ", " +
              weekSchedulerPerson.getMondayId() + " / " + weekSchedulerPerson.getTuesdayId() + " / " + weekSchedulerPerson.getWednesdayId() + " / " + weekSchedulerPerson.getThursdayId() + " / " +
              weekSchedulerPerson.getFridayId() + " / " + weekSchedulerPerson.getSaturdayId() + " / " + weekSchedulerPerson.getSundayId() +
              " // " + weekSchedulerPerson.getSpecialDay1Id() + " / " + weekSchedulerPerson.getSpecialDay2Id() + "\r\n"

      outputStream.write(output.getBytes())
    }
  }

  /**
   * Sorted by id. Each person day scheduler's details follow in collection order, and every detail
   * spans ten indented lines of flags and times.
   */
  void outputDaySchedulerPersons(TerminalThread terminalThread) {
    outputStream.write("\r\nDAY_SCHEDULER_PERSONS:\r\n".getBytes())

    String output

    terminalThread.getDaySchedulerPersons().sort { it.id }.each { daySchedulerPerson ->

      output = "id=" + daySchedulerPerson.getId() + "\r\n"

      daySchedulerPerson.getDaySchedulerPerson2Details().each { DaySchedulerPerson2Detail daySchedulerPerson2Detail ->
        output += "  start=" + daySchedulerPerson2Detail.getStart() + ", end=" + daySchedulerPerson2Detail.getEnd() + ", entry=" + daySchedulerPerson2Detail.getEntry() + ", exit=" + daySchedulerPerson2Detail.getExit() + ", \r\n" +
            "   activateOffice=" + daySchedulerPerson2Detail.getActivateOffice() + ", deactivateOffice=" + daySchedulerPerson2Detail.getDeactivateOffice() + ", \r\n" +
            "   endOfOfficeTime=" + daySchedulerPerson2Detail.getEndOfOfficeTime() + ", activateOfficeWithEnd=" + daySchedulerPerson2Detail.getActivateOfficeWithEnd() + ", \r\n" +
            "   activateGenerallyOpen=" + daySchedulerPerson2Detail.getActivateGenerallyOpen() + ", deactivateGenerallyOpen=" + daySchedulerPerson2Detail.getDeactivateGenerallyOpen() + ",\r\n" +
            "   activateAlarmsystem=" + daySchedulerPerson2Detail.getActivateAlarmsystem() + ", deactivateAlarmsystem=" + daySchedulerPerson2Detail.getDeactivateAlarmsystem() + ",\r\n" +
            "   activateFunction1=" + daySchedulerPerson2Detail.getActivateFunction1() + ", deactivateFunction1=" + daySchedulerPerson2Detail.getDeactivateFunction1() + ", \r\n" +
            "   endOfFunction1Time=" + daySchedulerPerson2Detail.getEndOfFunction1Time() + ", activateFunction1WithEnd=" + daySchedulerPerson2Detail.getActivateFunction1WithEnd() + ", \r\n" +
            "   activateFunction2=" + daySchedulerPerson2Detail.getActivateFunction2() + ", deactivateFunction2=" + daySchedulerPerson2Detail.getDeactivateFunction2() + ", \r\n" +
            "   endOfFunction2Time=" + daySchedulerPerson2Detail.getEndOfFunction2Time() + ", activateFunction2WithEnd=" + daySchedulerPerson2Detail.getActivateFunction2WithEnd() + " \r\n" +
            "   ignoreAntiPassBack=" + daySchedulerPerson2Detail.getIgnoreAntiPassBack() + " \r\n"
      }

      outputStream.write(output.getBytes())
    }
  }

  /**
   * Sorted by date. Each entry prints its date as dd.MM.yyyy together with its day type.
   */
  void outputCalendars(TerminalThread terminalThread) {
    outputStream.write("\r\nCALENDARS:\r\n".getBytes())

    String output

    terminalThread.getCalendars().sort { it.date }.each { calendar ->
      output = "date=" + calendar.getDate().format("dd.MM.yyyy") + ", dayType=" + calendar.getDayType() + " \r\n"
      outputStream.write(output.getBytes())
    }
  }

  /**
   * Unlike the scheduler sections, input conditions are written in collection order without
   * sorting.
   */
  void outputInputConditions(TerminalThread terminalThread) {
    outputStream.write("\r\nINPUT_CONDITIONS:\r\n".getBytes())

    String output

    terminalThread.getInputConditions().each { inputCondition ->
      output = "chiploxInputConditionEnum=" + inputCondition.getChiploxInputConditionEnum() + ", chiploxActionEnum=" + inputCondition.getChiploxActionEnum() + " \r\n"
      outputStream.write(output.getBytes())
    }
  }

  /**
   * Functions are also written unsorted, in collection order, one line per function.
   */
  void outputFunctions(TerminalThread terminalThread) {
    outputStream.write("\r\nFUNCTIONS:\r\n".getBytes())

    String output

    terminalThread.getFunctions().each { function ->
      output = "chiploxFunctionEnum=" + function.getChiploxFunctionEnum() + ", chiploxActionEnum=" + function.getChiploxActionEnum() + " \r\n"
      outputStream.write(output.getBytes())
    }
  }
}
