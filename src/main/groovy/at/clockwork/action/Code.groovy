/*
 * Decides what one code or pincode read at a terminal leads to, then drives door relays, antenna
 * feedback and the event log from that decision. doSomething works in stages. It expires a stale
 * prepared action, and treats a lone pincode either as a function pincode that arms an action or
 * as the end time of one already armed. It then checks the identification against its weekly and
 * daily schedules, grants or refuses, queues relay and antenna settings and saves an event. State
 * between reads lives on the TerminalThread: preparedAction, preparedComment, lastActionTimestamp
 * and the with-end times.
 */
package at.clockwork.action

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.domain.DaySchedulerPerson
import at.clockwork.domain.DaySchedulerPerson2Detail
import at.clockwork.domain.Event
import at.clockwork.domain.Identification
import at.clockwork.domain.WeekSchedulerPersonItem
import at.clockwork.domain.service.CalendarService
import at.clockwork.domain.service.DaySchedulerPersonService
import at.clockwork.domain.service.EventService
import at.clockwork.domain.service.IdentificationService
import at.clockwork.domain.service.WeekSchedulerPersonService
import at.clockwork.thread.TerminalThread
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxPersonAccessScheduleEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.EventTypeEnum
import at.clockwork.utility.ToolsService

class Code
{
  // Sentinel stored in terminalThread.preparedAction when no function pincode is armed; every
  // check against preparedAction compares with this value, so it must stay distinct from the
  // ACTION_ constants 1 to 18.
  public static int NO_ACTION = 0
   
  // Action codes serve both as terminalThread.preparedAction and as the actionType of one read;
  // ACTION_ACCESS is the plain door opening used when no function pincode was armed before the
  // card.
  public static final int ACTION_ACCESS  = 1
  public static final int ACTION_ACTIVATE_ALARMSYSTEM = 2
  public static final int ACTION_DEACTIVATE_ALARMSYSTEM = 3
  public static final int ACTION_ACTIVATE_OFFICE = 4
  // The _WITH_END variants expect a second pincode-only entry of four digits HHMM, giving an end
  // time later today, before the card is presented; the plain variants take the card straight
  // after the function pincode.
  public static final int ACTION_ACTIVATE_OFFICE_WITH_END = 5
  public static final int ACTION_DEACTIVATE_OFFICE = 6
  public static final int ACTION_ACTIVATE_GENERALLY_OPEN = 7
  public static final int ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END = 8
  public static final int ACTION_DEACTIVATE_GENERALLY_OPEN = 9
  public static final int ACTION_ACTIVATE_GENERALLY_CLOSE = 10
  public static final int ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END = 11
  public static final int ACTION_DEACTIVATE_GENERALLY_CLOSE = 12
  // Function 1 and 2 follow the same activate, activate-with-end, deactivate triple as office,
  // generally open and generally close; getInside and getTimeoutFromPrepardAction each have one
  // case per constant.
  public static final int ACTION_ACTIVATE_FUNCTION_1 = 13
  public static final int ACTION_ACTIVATE_FUNCTION_1_WITH_END = 14
  public static final int ACTION_DEACTIVATE_FUNCTION_1 = 15
  public static final int ACTION_ACTIVATE_FUNCTION_2 = 16
  public static final int ACTION_ACTIVATE_FUNCTION_2_WITH_END = 17
  public static final int ACTION_DEACTIVATE_FUNCTION_2 = 18

  // Handles one read: actionDetails carries the terminal, the antenna, the code, the optional
  // pincode and an optional identificationTypeId. Results are side effects only: fields on
  // terminalThread, settings queued on the antenna and IO hardware objects, and at most one saved
  // event. A pincode-only read that arms or completes a prepared action returns early, before any
  // identification lookup.
  static void doSomething(TerminalThread terminalThread, Map actionDetails)
  {
    // Missing keys give null here; code may be null or empty for a pincode-only read, and antenna
    // may be null, which later leaves direction null.
    Terminal terminal = (Terminal) actionDetails.get("terminal")
    Antenna antenna = (Antenna) actionDetails.get("antenna")
    String code = (String) actionDetails.get("code")
    // Normalised to an empty string so the size checks and equalsIgnoreCase below never see null.
    String pincode = actionDetails.get("pincode")?:""
  
    // The pincode itself is never logged, only four asterisks when one was given.
    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(${terminalThread}, ${actionDetails.findAll { it.key != "pincode" }}): terminal=${terminal}, offset=${terminalThread.terminalOffset}, code=${code}, pincode=${pincode ? '****' : ''}")
 
    // access, type, comment and actionType form the decision of this read; they are changed inside
    // the schedule closures and the output closures and read again at the end to queue settings
    // and save the event.
    Boolean access = false
    EventTypeEnum type = null
    String comment = ""
    Integer actionType = ACTION_ACCESS // default
    // now is taken once so all hour and minute checks of this read agree; nowTimestamp is the
    // millisecond value tested against the weekly scheduler validity window.
    Date now = new Date()
    long nowTimestamp = (new Date()).time
    Terminal antennaTerminal
    
    // Antenna feedback goes to the first antenna terminal belonging to this terminal, falling back
    // to the first antenna terminal of the thread; it can still be null, hence the ?. on every
    // feedback call.
    antennaTerminal = terminalThread.getFirstAntennaTerminal(terminal)
    if (!antennaTerminal)
      antennaTerminal = terminalThread.getFirstAntennaTerminal()
    
    // A prepared action expires when this read comes later than lastActionTimestamp plus the
    // waiting period for that action; with the default 10000, a function pincode at t and a card
    // at t+12000 finds everything reset and is handled as a plain access.
    if (terminalThread.preparedAction != NO_ACTION)
    {
      long timeoutFromPreparedAction = getTimeoutFromPrepardAction(terminalThread, terminalThread.preparedAction)
      if (now.time > (terminalThread.lastActionTimestamp + timeoutFromPreparedAction))
      {
        // All five with-end start times are cleared, not just the one for the expired action, so
        // an end time typed for one armed action cannot carry over to a later one.
        terminalThread.preparedAction = NO_ACTION
        terminalThread.preparedComment = ""
        terminalThread.setStartOfficeWithEndTime(0)
        terminalThread.setStartGenerallyOpenWithEndTime(0)
        terminalThread.setStartGenerallyCloseWithEndTime(0)
        terminalThread.setStartFunction1WithEndTime(0)
        terminalThread.setStartFunction2WithEndTime(0)
        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: timeoutFromPreparedAction! (timeoutFromPreparedAction=${timeoutFromPreparedAction})")
      }
    }
    
    // pincode without code: either the end time of a prepared action or the pincode of an action
    if ((code?code.size():0) == 0 && (pincode?pincode.size():0) > 0)
    {
      // With no code but a pincode, the armed action decides the meaning. A _WITH_END action takes
      // the pincode as its end time. With nothing armed, the pincode is tried against the
      // configured function pincodes. Any other armed action falls through to the identification
      // lookup below with the pincode alone.
      switch (terminalThread.preparedAction)
      {
        // End time entry for office is only accepted when it is exactly four characters HHMM, a
        // valid clock time, and strictly later than the current minute today.
        case ACTION_ACTIVATE_OFFICE_WITH_END:
          ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode time for ACTIVATE_OFFICE_WITH_END")
          boolean validTime = false
          if (pincode.size() == 4)
          {
            // pincode[0..1] and pincode[2..3] are the first and last two characters; for "1745"
            // that gives hh 17 and mm 45.
            int hh = ToolsService.newInteger(pincode[0..1])
            int mm = ToolsService.newInteger(pincode[2..3])
            
            if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59)
            {
              int nowhh = now.hours
              int nowmm = now.minutes
              // The later-than-now test compares hours, then minutes. At 14:30, "1445" passes
              // because hh equals 14 and 45 is greater than 30, storing 14*60+45 = 885. "1430" and
              // "0900" fail, so an end time can never wrap past midnight.
              if (hh > nowhh || (hh == nowhh && mm > nowmm))
              {
                validTime = true
                // The minute is not zero-padded, so "1405" produces "office bis: 14:5"; this
                // comment is attached to the event saved when the card follows.
                terminalThread.preparedComment = "office bis: ${hh}:${mm}"
                terminalThread.setStartOfficeWithEndTime(hh*60+mm)
              }
            }            
          }
          
          // The antenna gets a setting with the third flag true for an accepted time and false for
          // a rejected one, with duration 0, in the same argument layout the final antenna loop
          // uses for accepted and denied openings.
          if (validTime)
            antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
          else
            antennaTerminal?.antenna?.addToSettings(false, false, false, 0, (new Date()).time)
          // The return keeps preparedAction armed and does not renew lastActionTimestamp, so the
          // card must still arrive within the waiting period counted from the function pincode; a
          // rejected time also leaves the action armed, so another time can be typed.
          return
          
        // Same parsing as the office case, but the minutes since midnight go to
        // startGenerallyOpenWithEndTime.
        case ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END:
          ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode time for ACTIVATE_GENERALLY_OPEN_WITH_END")
          boolean validTime = false
          if (pincode.size() == 4)
          {
            int hh = ToolsService.newInteger(pincode[0..1])
            int mm = ToolsService.newInteger(pincode[2..3])
            
            if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59)
            {
              int nowhh = now.hours
              int nowmm = now.minutes
              if (hh > nowhh || (hh == nowhh && mm > nowmm))
              {
                validTime = true
                terminalThread.preparedComment = "generally open bis: ${hh}:${mm}"
                terminalThread.setStartGenerallyOpenWithEndTime(hh*60+mm)
              }
            }            
          }
          
          if (validTime)
            antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
          else
            antennaTerminal?.antenna?.addToSettings(false, false, false, 0, (new Date()).time)
          return
          
        case ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END:
          ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode time for ACTIVATE_GENERALLY_OPEN_WITH_END")
          boolean validTime = false
          if (pincode.size() == 4)
          {
            int hh = ToolsService.newInteger(pincode[0..1])
            int mm = ToolsService.newInteger(pincode[2..3])
            
            if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59)
            {
              int nowhh = now.hours
              int nowmm = now.minutes
              if (hh > nowhh || (hh == nowhh && mm > nowmm))
              {
                validTime = true
                terminalThread.preparedComment = "generally open bis: ${hh}:${mm}"
                terminalThread.setStartGenerallyOpenWithEndTime(hh*60+mm)
              }
            }            
          }
          
          if (validTime)
            antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
          else
            antennaTerminal?.antenna?.addToSettings(false, false, false, 0, (new Date()).time)
          return
          
        // Same parsing again; the end time goes to startGenerallyCloseWithEndTime.
        case ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END:
          ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode time for ACTIVATE_GENERALLY_CLOSE_WITH_END")
          boolean validTime = false
          if (pincode.size() == 4)
          {
            int hh = ToolsService.newInteger(pincode[0..1])
            int mm = ToolsService.newInteger(pincode[2..3])
            
            if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59)
            {
              int nowhh = now.hours
              int nowmm = now.minutes
              if (hh > nowhh || (hh == nowhh && mm > nowmm))
              {
                validTime = true
                terminalThread.preparedComment = "generally close bis: ${hh}:${mm}"
                terminalThread.setStartGenerallyCloseWithEndTime(hh*60+mm)
              }
            }            
          }
          
          if (validTime)
            antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
          else
            antennaTerminal?.antenna?.addToSettings(false, false, false, 0, (new Date()).time)
          return
           
        // Same parsing for function 1; the end time goes to startFunction1WithEndTime.
        case ACTION_ACTIVATE_FUNCTION_1_WITH_END:
          ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode time for ACTIVATE_FUNCTION_1_WITH_END")
          boolean validTime = false
          if (pincode.size() == 4)
          {
            int hh = ToolsService.newInteger(pincode[0..1])
            int mm = ToolsService.newInteger(pincode[2..3])
            
            if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59)
            {
              int nowhh = now.hours
              int nowmm = now.minutes
              if (hh > nowhh || (hh == nowhh && mm > nowmm))
              {
                validTime = true
                terminalThread.preparedComment = "function1 bis: ${hh}:${mm}"
                terminalThread.setStartFunction1WithEndTime(hh*60+mm)
              }
            }            
          }
          
          if (validTime)
            antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
          else
            antennaTerminal?.antenna?.addToSettings(false, false, false, 0, (new Date()).time)
          return
           
        // Same parsing for function 2; the end time goes to startFunction2WithEndTime.
        case ACTION_ACTIVATE_FUNCTION_2_WITH_END:
          ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode time for ACTIVATE_FUNCTION_2_WITH_END")
          boolean validTime = false
          if (pincode.size() == 4)
          {
            int hh = ToolsService.newInteger(pincode[0..1])
            int mm = ToolsService.newInteger(pincode[2..3])
            
            if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59)
            {
              int nowhh = now.hours
              int nowmm = now.minutes
              if (hh > nowhh || (hh == nowhh && mm > nowmm))
              {
                validTime = true
                terminalThread.preparedComment = "function2 bis: ${hh}:${mm}"
                terminalThread.setStartFunction2WithEndTime(hh*60+mm)
              }
            }            
          }
          
          if (validTime)
            antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
          else
            antennaTerminal?.antenna?.addToSettings(false, false, false, 0, (new Date()).time)
          return
           
        // Nothing armed: the pincode is compared in order with each configured function pincode,
        // and the first equal one arms its action.
        case NO_ACTION:
          switch (pincode)
          {
            // An unconfigured function pincode becomes the empty string, which never matches
            // because this branch is only reached with a non-empty pincode. If two function
            // pincodes are configured alike, the earlier case wins.
            case (terminalThread.general?.activateOfficePincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_OFFICE")
              // Arming only records the action; nothing is switched until an identification is
              // presented and passes getInside for this action.
              terminalThread.preparedAction = ACTION_ACTIVATE_OFFICE
              // This timestamp starts the waiting period checked at the top of the next call.
              terminalThread.lastActionTimestamp = now.time
              // Positive antenna feedback shows that the function pincode was recognised.
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.activateOfficeWithEndPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_OFFICE_WITH_END")
              terminalThread.preparedAction = ACTION_ACTIVATE_OFFICE_WITH_END
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.deactivateOfficePincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode DEACTIVATE_OFFICE")
              terminalThread.preparedAction = ACTION_DEACTIVATE_OFFICE
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.activateGenerallyOpenPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_GENERALLY_OPEN")
              terminalThread.preparedAction = ACTION_ACTIVATE_GENERALLY_OPEN
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.activateGenerallyOpenWithEndPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_GENERALLY_OPEN_WITH_END")
              terminalThread.preparedAction = ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.deactivateGenerallyOpenPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode DEACTIVATE_GENERALLY_OPEN")
              terminalThread.preparedAction = ACTION_DEACTIVATE_GENERALLY_OPEN
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.activateGenerallyClosePincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_GENERALLY_CLOSE")
              terminalThread.preparedAction = ACTION_ACTIVATE_GENERALLY_CLOSE
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.activateGenerallyCloseWithEndPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_GENERALLY_CLOSE_WITH_END")
              terminalThread.preparedAction = ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.deactivateGenerallyClosePincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode DEACTIVATE_GENERALLY_CLOSE")
              terminalThread.preparedAction = ACTION_DEACTIVATE_GENERALLY_CLOSE
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            // Alarm system pincodes arm their action the same way; a relay pulse is only sent
            // later if an output definition maps IO.ACTIVATE_ALARMSYSTEM or
            // IO.DEACTIVATE_ALARMSYSTEM.
            case (terminalThread.general?.activateAlarmsystemPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_ALARMSYSTEM")
              terminalThread.preparedAction = ACTION_ACTIVATE_ALARMSYSTEM
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.deactivateAlarmsystemPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode DEACTIVATE_ALARMSYSTEM")
              terminalThread.preparedAction = ACTION_DEACTIVATE_ALARMSYSTEM
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.activateFunction1Pincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_FUNCTION_1")
              terminalThread.preparedAction = ACTION_ACTIVATE_FUNCTION_1
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
    
            case (terminalThread.general?.activateFunction1WithEndPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_FUNCTION_1_WITH_END")
              terminalThread.preparedAction = ACTION_ACTIVATE_FUNCTION_1_WITH_END
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.deactivateFunction1Pincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode DEACTIVATE_FUNCTION_1")
              terminalThread.preparedAction = ACTION_DEACTIVATE_FUNCTION_1
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
              
            case (terminalThread.general?.activateFunction2Pincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_FUNCTION_2")
              terminalThread.preparedAction = ACTION_ACTIVATE_FUNCTION_2
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
    
            case (terminalThread.general?.activateFunction2WithEndPincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode ACTIVATE_FUNCTION_2_WITH_END")
              terminalThread.preparedAction = ACTION_ACTIVATE_FUNCTION_2_WITH_END
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return

            case (terminalThread.general?.deactivateFunction2Pincode?:""):
              ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: pincode DEACTIVATE_FUNCTION_2")
              terminalThread.preparedAction = ACTION_DEACTIVATE_FUNCTION_2
              terminalThread.lastActionTimestamp = now.time
              antennaTerminal?.antenna?.addToSettings(false, false, true, 0, (new Date()).time)
              return
           }
           // No function pincode matched, so the pincode is treated as a personal pincode and the
           // read continues to the identification lookup.
           break
      }
    }
    
    // Any action still armed is consumed by this read: it becomes actionType and its comment is
    // taken over. Both are cleared on the thread, so the armed action applies to one read only,
    // whether or not access is granted.
    if (terminalThread.preparedAction != NO_ACTION)
    {
      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: actionType=${terminalThread.preparedAction}")
      actionType = terminalThread.preparedAction
      comment = terminalThread.preparedComment
      terminalThread.preparedAction = NO_ACTION
      terminalThread.preparedComment = ""
    }
      
    // After the loop this holds the last identification processed, or null when that one failed
    // the pincode check; it is what antiPassBack receives later.
    Identification appliedIdentification = null
    boolean entry = true

    // The Elvis operator falls back on null and also on 0, so a configured unlocking time of 0
    // becomes 3000; the same value is later the duration for every queued relay and antenna
    // setting.
    long unlockingTime = terminalThread.general?.unlockingTime?:3000
    // A function pincode time above 0 makes function 1 or 2 a timed relay pulse of that length in
    // the output stage; 0 makes it a latched state via function1ByPersonActive or
    // function2ByPersonActive instead.
    long activateFunction1PincodeTime = terminalThread.general?.activateFunction1PincodeTime?:0
    long activateFunction2PincodeTime = terminalThread.general?.activateFunction2PincodeTime?:0
    
    // zunächst den Identification-Eintrag suchen
    if (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, pincode=${pincode ? '****' : ''}, unlockingTime=${unlockingTime}")
    
    // Baseline result when no identification is found; it is narrowed to WRONG_PIN_CODE,
    // OUTSIDE_OF_AUTHORITY or a specific granted type as the checks get further.
    type = EventTypeEnum.INVALID_ACCESS
    
    // Holds the last getInside result so the anti-passback check can read its day scheduler
    // detail; it stays null for GENERAL_ACCESS grants.
    Inside inside = null
    
    // Identifications come from IdentificationService for the code, the pincode and the
    // identificationTypeId from the map, 0 when absent; an empty result leaves access false and
    // type INVALID_ACCESS.
    for (Identification identification in IdentificationService.findAllByCodeOrPincode(terminalThread, code, pincode, actionDetails.get("identificationTypeId")?:0))
    {
      appliedIdentification = identification
      // The personal pincode is checked only when both code and pincode were entered; a code
      // entered alone is not checked against any pincode.
      if ((code?code.size():0) > 0 && pincode.size() > 0)
      {  
        // The comparison ignores case; an identification with a null pincode never matches a
        // non-empty entry, since equalsIgnoreCase(null) is false.
        if (!pincode.equalsIgnoreCase(identification.pincode))
        {
          appliedIdentification = null
          type = EventTypeEnum.WRONG_PIN_CODE
          access = false
          if (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): falscher Pincode: identifications=${identification} / identification.pincode=${identification.pincode ? '****' : ''}")
        }
      }
      
      if (appliedIdentification && ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): identification=${identification}")
      if (appliedIdentification)
      {
        // Once one identification has granted access, later identifications are still logged but
        // their schedules are not evaluated.
        if (!access)
        {
          // An identification can have several weekly scheduler assignments; they are tried in
          // order until one grants access.
          for (WeekSchedulerPersonItem weekSchedulerPersonItem in identification.weekSchedulerPersonList)
          {
            // Stops the search over weekly items as soon as an earlier item granted access.
            if (access)
              break
              
            boolean isValid = false
            
            // A start or end timestamp of 0 leaves that side of the validity window open, and both
            // bounds are inclusive; start 0 with end 1000 is valid at nowTimestamp 1000 and
            // invalid at 1001.
            if (weekSchedulerPersonItem.startTimestamp == 0 || weekSchedulerPersonItem.startTimestamp <= nowTimestamp)
            {
              if (weekSchedulerPersonItem.endTimestamp == 0 || weekSchedulerPersonItem.endTimestamp >= nowTimestamp)
            	isValid = true
            }
            
            if (isValid)
            {
              // Inside this each closure, a return ends only the current closure call, not
              // doSomething. The results travel out through access, type and inside, and the loop
              // over weekly items stops on its next pass once access is true.
              WeekSchedulerPersonService.findAllById(terminalThread, weekSchedulerPersonItem.weekSchedulerPersonId).each
              { weekSchedulerPerson ->
                if (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): weekSchedulerPerson.id=${weekSchedulerPerson.id}")
                // Reaching a valid weekly scheduler means the identification is known, so a
                // refusal from here on is recorded as outside of authority rather than invalid
                // access.
                type = EventTypeEnum.OUTSIDE_OF_AUTHORITY
                // The calendar classifies the start of today into a day type: 1 to 7 select
                // mondayId to sundayId, and 8 to 32 select specialDay1Id to specialDay25Id; any
                // other value leaves daySchedulerPersonId at 0.
                int dayType = CalendarService.getDayType(terminalThread, ToolsService.startOfDay(now))
                if (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): dayType=${dayType}")
                int daySchedulerPersonId = 0
                
                switch (dayType)
                {                    
                  case 1:
                    daySchedulerPersonId = weekSchedulerPerson.mondayId
                    break
                  case 2:
                    daySchedulerPersonId = weekSchedulerPerson.tuesdayId
                    break
                  case 3:
                    daySchedulerPersonId = weekSchedulerPerson.wednesdayId
                    break
                  case 4:
                    daySchedulerPersonId = weekSchedulerPerson.thursdayId
                    break
                  case 5:
                    daySchedulerPersonId = weekSchedulerPerson.fridayId
                    break
                  case 6:
                    daySchedulerPersonId = weekSchedulerPerson.saturdayId
                    break
                  case 7:
                    daySchedulerPersonId = weekSchedulerPerson.sundayId
                    break
                  case 8:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay1Id
                    break
                  case 9:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay2Id
                    break
                  case 10:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay3Id
                    break
                  case 11:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay4Id
                    break
                  case 12:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay5Id
                    break
                  case 13:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay6Id
                    break
                  case 14:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay7Id
                    break
                  case 15:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay8Id
                    break
                  case 16:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay9Id
                    break
                  case 17:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay10Id
                    break
                  case 18:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay11Id
                    break
                  case 19:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay12Id
                    break
                  case 20:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay13Id
                    break
                  case 21:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay14Id
                    break
                  case 22:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay15Id
                    break
                  case 23:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay16Id
                    break
                  case 24:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay17Id
                    break
                  case 25:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay18Id
                    break
                  case 26:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay19Id
                    break
                  case 27:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay20Id
                    break
                  case 28:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay21Id
                    break
                  case 29:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay22Id
                    break
                  case 30:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay23Id
                    break
                  case 31:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay24Id
                    break
                  case 32:
                    daySchedulerPersonId = weekSchedulerPerson.specialDay25Id
                    break
                    
                }
                if (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): daySchedulerPersonId=${daySchedulerPersonId}")

                // An armed action is authorised through getInside for that action, which needs the
                // current minute inside a detail window and that detail's flag for the action;
                // without an armed action, the weekly scheduler's access schedule type decides.
                switch (actionType)
                {
                  case ACTION_ACTIVATE_OFFICE:
                    // Office activation makes office the only by-person state, clearing generally
                    // open and generally close, and switches the thread to CHANGED_BY_PERSON_MODE.
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_OFFICE) 
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_OFFICE: allowed")
                      terminalThread.officeByPersonActive = true
                      terminalThread.generallyOpenByPersonActive = false
                      terminalThread.generallyCloseByPersonActive = false
                      terminalThread.setMode(TerminalThread.CHANGED_BY_PERSON_MODE)
                      access = true
                      type = EventTypeEnum.ACTIVATE_OFFICE                        
                      // The assignment stores the detail's end of office time as the latest
                      // allowed end; the returned value itself is discarded by the closure caller.
                      return terminalThread.startOfficeWithMaxEndTime = inside.daySchedulerPerson2Detail.endOfOfficeTime
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_OFFICE: not allowed")
                      access = false                        
                      // return false only leaves the closure; with access still false the loop
                      // over weekly items goes on, so another valid weekly scheduler can still
                      // grant.
                      return false
                    }
                  // A with-end activation is refused when the detail's end time has already
                  // passed; 0 means no limit. With endOfOfficeTime 1080, a read at 17:30 gives
                  // nowTime 1050 and is allowed, while one at 18:01 gives 1081 and is refused.
                  case ACTION_ACTIVATE_OFFICE_WITH_END:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_OFFICE_WITH_END)
                    if (inside.inside)
                    {
                      int endOfOfficeTime = inside.daySchedulerPerson2Detail.endOfOfficeTime
                      int nowTime = now.hours*60+now.minutes
                      
                      if (endOfOfficeTime == 0 || nowTime <= endOfOfficeTime) 
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_OFFICE_WITH_END: allowed")
                        terminalThread.officeByPersonActive = true
                        terminalThread.generallyOpenByPersonActive = false
                        terminalThread.generallyCloseByPersonActive = false
                        terminalThread.setMode(TerminalThread.CHANGED_BY_PERSON_MODE)
                        access = true
                        type = EventTypeEnum.ACTIVATE_OFFICE_WITH_END
                        return terminalThread.startOfficeWithMaxEndTime = inside.daySchedulerPerson2Detail.endOfOfficeTime
                      }
                      else
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_OFFICE_WITH_END: not allowed")
                        access = false
                        return false
                      }
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_OFFICE_WITH_END: not allowed")
                      access = false
                      return false
                    }
                  // Deactivation clears only the office flag and returns the thread to
                  // NORMAL_MODE; it does not touch the other by-person flags.
                  case ACTION_DEACTIVATE_OFFICE:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_DEACTIVATE_OFFICE)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_OFFICE: allowed")
                      terminalThread.officeByPersonActive = false
                      terminalThread.setMode(TerminalThread.NORMAL_MODE)
                      access = true
                      type = EventTypeEnum.DEACTIVATE_OFFICE
                      return type
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_OFFICE: not allowed")
                      access = false
                      return false
                    }
                  // Generally open excludes office and generally close the same way office
                  // excludes them, with its maximum end taken from endOfGenerallyOpenTime.
                  case ACTION_ACTIVATE_GENERALLY_OPEN:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_GENERALLY_OPEN)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_OPEN: allowed")
                      terminalThread.generallyOpenByPersonActive = true
                      terminalThread.officeByPersonActive = false
                      terminalThread.generallyCloseByPersonActive = false
                      terminalThread.setMode(TerminalThread.CHANGED_BY_PERSON_MODE)
                      access = true
                      type = EventTypeEnum.ACTIVATE_GENERALLY_OPEN
                      return terminalThread.startGenerallyOpenWithMaxEndTime = inside.daySchedulerPerson2Detail.endOfGenerallyOpenTime
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_OPEN: not allowed")
                      access = false
                      return false
                    }
                  // Same end-time rule as office with end, using endOfGenerallyOpenTime.
                  case ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END)
                    if (inside.inside)
                    {
                      int endOfGenerallyOpenTime = inside.daySchedulerPerson2Detail.endOfGenerallyOpenTime
                      int nowTime = now.hours*60+now.minutes
                      
                      if (endOfGenerallyOpenTime == 0 || nowTime <= endOfGenerallyOpenTime) 
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END: allowed")
                        terminalThread.generallyOpenByPersonActive = true
                        terminalThread.officeByPersonActive = false
                        terminalThread.generallyCloseByPersonActive = false
                        terminalThread.setMode(TerminalThread.CHANGED_BY_PERSON_MODE)
                        access = true
                        type = EventTypeEnum.ACTIVATE_GENERALLY_OPEN_WITH_END
                        return terminalThread.startGenerallyOpenWithMaxEndTime = inside.daySchedulerPerson2Detail.endOfGenerallyOpenTime
                      }
                      else
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END: not allowed")
                        access = false
                        return false
                      }
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END: not allowed")
                      access = false
                      return false
                    }
                  case ACTION_DEACTIVATE_GENERALLY_OPEN:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_DEACTIVATE_GENERALLY_OPEN)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_GENERALLY_OPEN: allowed")
                      terminalThread.generallyOpenByPersonActive = false
                      terminalThread.setMode(TerminalThread.NORMAL_MODE)
                      access = true
                      type = EventTypeEnum.DEACTIVATE_GENERALLY_OPEN
                      return type
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_GENERALLY_OPEN: not allowed")
                      access = false
                      return false
                    }
                  // Generally close clears office and generally open, with its maximum end from
                  // endOfGenerallyCloseTime.
                  case ACTION_ACTIVATE_GENERALLY_CLOSE:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_GENERALLY_CLOSE)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_CLOSE: allowed")
                      terminalThread.generallyCloseByPersonActive = true
                      terminalThread.officeByPersonActive = false
                      terminalThread.generallyOpenByPersonActive = false
                      terminalThread.setMode(TerminalThread.CHANGED_BY_PERSON_MODE)
                      access = true
                      type = EventTypeEnum.ACTIVATE_GENERALLY_CLOSE
                      return terminalThread.startGenerallyCloseWithMaxEndTime = inside.daySchedulerPerson2Detail.endOfGenerallyCloseTime
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_CLOSE: not allowed")
                      access = false
                      return false
                    }
                  // Same end-time rule as the other with-end actions, using
                  // endOfGenerallyCloseTime.
                  case ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END)
                    if (inside.inside)
                    {
                      int endOfGenerallyCloseTime = inside.daySchedulerPerson2Detail.endOfGenerallyCloseTime
                      int nowTime = now.hours*60+now.minutes
                      
                      if (endOfGenerallyCloseTime == 0 || nowTime <= endOfGenerallyCloseTime) 
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END: allowed")
                        terminalThread.generallyCloseByPersonActive = true
                        terminalThread.officeByPersonActive = false
                        terminalThread.generallyOpenByPersonActive = false
                        terminalThread.setMode(TerminalThread.CHANGED_BY_PERSON_MODE)
                        access = true
                        type = EventTypeEnum.ACTIVATE_GENERALLY_CLOSE_WITH_END
                        return terminalThread.startGenerallyCloseWithMaxEndTime = inside.daySchedulerPerson2Detail.endOfGenerallyCloseTime
                      }
                      else
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END: not allowed")
                        access = false
                        return false
                      }
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END: not allowed")
                      access = false
                      return false
                    }
                  case ACTION_DEACTIVATE_GENERALLY_CLOSE:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_DEACTIVATE_GENERALLY_CLOSE)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_GENERALLY_CLOSE: allowed")
                      terminalThread.generallyCloseByPersonActive = false
                      terminalThread.setMode(TerminalThread.NORMAL_MODE)
                      access = true
                      type = EventTypeEnum.DEACTIVATE_GENERALLY_CLOSE
                      return type
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_GENERALLY_CLOSE: not allowed")
                      access = false
                      return false
                    }
                  // Alarm activation and deactivation only authorise here; the relay pulse and the
                  // check against the current alarm state happen in the output stage.
                  case ACTION_ACTIVATE_ALARMSYSTEM:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_ALARMSYSTEM)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_ALARMSYSTEM: allowed")
                      access = true
                      type = EventTypeEnum.ACTIVATE_ALARMSSYTEM
                      return type
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_ALARMSYSTEM: not allowed")
                      access = false
                      return false
                    }
                  case ACTION_DEACTIVATE_ALARMSYSTEM:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_DEACTIVATE_ALARMSYSTEM)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("ACTION_DEACTIVATE_ALARMSYSTEM: allowed")
                      access = true
                      type = EventTypeEnum.DEACTIVATE_ALARMSYSTEM
                      return type
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_ALARMSYSTEM: not allowed")
                      access = false
                      return false
                    }
                  // Function 1 leaves the mode and the office, generally open and generally close
                  // flags alone.
                  case ACTION_ACTIVATE_FUNCTION_1:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_FUNCTION_1)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_1: allowed")
                      // The flag is latched only when no pulse time is configured; with a pulse
                      // time, the output stage drives IO.FUNCTION_1 for that time instead.
                      if (activateFunction1PincodeTime == 0)
                        terminalThread.function1ByPersonActive = true
                      access = true
                      type = EventTypeEnum.ACTIVATE_FUNCTION_1
                      return terminalThread.startFunction1WithMaxEndTime = inside.daySchedulerPerson2Detail.endOfFunction1Time
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_1: not allowed")
                      access = false
                      return false
                    }
                  case ACTION_ACTIVATE_FUNCTION_1_WITH_END:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_FUNCTION_1_WITH_END)
                    if (inside.inside)
                    {
                      int endOfFunction1Time = inside.daySchedulerPerson2Detail.endOfFunction1Time
                      int nowTime = now.hours*60+now.minutes
                      
                      if (endOfFunction1Time == 0 || nowTime <= endOfFunction1Time) 
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_1_WITH_END: allowed")
                        // A with-end function is always latched, regardless of
                        // activateFunction1PincodeTime, and the output stage sends no pulse for
                        // it.
                        terminalThread.function1ByPersonActive = true
                        access = true
                        type = EventTypeEnum.ACTIVATE_FUNCTION_1_WITH_END
                        return terminalThread.startFunction1WithMaxEndTime = inside.daySchedulerPerson2Detail.endOfFunction1Time
                      }
                      else
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_1_WITH_END: not allowed")
                        access = false
                        return false
                      }
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_1_WITH_END: not allowed")
                      access = false
                      return false
                    }
                  case ACTION_DEACTIVATE_FUNCTION_1:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_DEACTIVATE_FUNCTION_1)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_FUNCTION_1: allowed")
                      terminalThread.function1ByPersonActive = false
                      access = true
                      type = EventTypeEnum.DEACTIVATE_FUNCTION_1
                      return type
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_FUNCTION_1: not allowed")
                      access = false
                      return false
                    }
                  // Function 2 mirrors function 1 with its own pulse time and end time field.
                  case ACTION_ACTIVATE_FUNCTION_2:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_FUNCTION_2)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_2: allowed")
                      if (activateFunction2PincodeTime == 0)
                        terminalThread.function2ByPersonActive = true
                      access = true
                      type = EventTypeEnum.ACTIVATE_FUNCTION_2
                      return terminalThread.startFunction2WithMaxEndTime = inside.daySchedulerPerson2Detail.endOfFunction2Time
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_2: not allowed")
                      access = false
                      return false
                    }
                  case ACTION_ACTIVATE_FUNCTION_2_WITH_END:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACTIVATE_FUNCTION_2_WITH_END)
                    if (inside.inside)
                    {
                      int endOfFunction2Time = inside.daySchedulerPerson2Detail.endOfFunction2Time
                      int nowTime = now.hours*60+now.minutes
                      
                      if (endOfFunction2Time == 0 || nowTime <= endOfFunction2Time) 
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_2_WITH_END: allowed")
                        terminalThread.function2ByPersonActive = true
                        access = true
                        type = EventTypeEnum.ACTIVATE_FUNCTION_2_WITH_END
                        return terminalThread.startFunction2WithMaxEndTime = inside.daySchedulerPerson2Detail.endOfFunction2Time
                      }
                      else
                      {
                        ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_2_WITH_END: not allowed")
                        access = false
                        return false
                      }
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_ACTIVATE_FUNCTION_2_WITH_END: not allowed")
                      access = false
                      return false
                    }
                  case ACTION_DEACTIVATE_FUNCTION_2:
                    inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_DEACTIVATE_FUNCTION_2)
                    if (inside.inside)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_FUNCTION_2: allowed")
                      terminalThread.function2ByPersonActive = false
                      access = true
                      type = EventTypeEnum.DEACTIVATE_FUNCTION_2
                      return type
                    }
                    else
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: ACTION_DEACTIVATE_FUNCTION_2: not allowed")
                      access = false
                      return false
                    }
                  // Plain access: the weekly scheduler's access schedule type decides.
                  default:
                    switch (weekSchedulerPerson.chiploxPersonAccessScheduleEnum)
                    {
                      // General access grants at any time without consulting the day scheduler, so
                      // inside stays as it was.
                      case ChiploxPersonAccessScheduleEnum.GENERAL_ACCESS:
                        if  (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): AUTHORISED! (ChiploxPersonAccessScheduleEnum.GENERAL_ACCESS)")
                        access = true
                        type = EventTypeEnum.VALID_ACCESS
                        return type
                    
                      // No access and office function both refuse; type stays
                      // OUTSIDE_OF_AUTHORITY.
                      case ChiploxPersonAccessScheduleEnum.NO_ACCESS:
                        if  (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): NOT AUTHORISED! (ChiploxPersonAccessScheduleEnum.NO_ACCESS)")
                        break
                    
                      case ChiploxPersonAccessScheduleEnum.OFFICE_FUNCTION:
                        if  (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): NOT AUTHORISED! (ChiploxPersonAccessScheduleEnum.OFFICE_FUNCTION - not implemented)")
                        break
                    
                      case ChiploxPersonAccessScheduleEnum.INDIVIDUAL:
                        int nowTime = now.hours*60+now.minutes
                        
                        // Individual access asks getInside with ACTION_ACCESS, which accepts a
                        // detail whose window contains the current minute and which allows entry
                        // or exit.
                        inside = getInside(terminalThread, daySchedulerPersonId, now, ACTION_ACCESS)
                        if (inside.inside)
                        {
                          if  (ClockworkTerminalRunner.errorLevel > 0) ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code.doSomething(): AUTHORISED!!! (ChiploxPersonAccessScheduleEnum.INDIVIDUAL: daySchedulerPersonId=${daySchedulerPersonId})")
                          access = true
                          type = EventTypeEnum.VALID_ACCESS
                          return type
                        }
                        break
                    }
                    break            
                }
              }                    
            }
          }
        }
      }
    }

    // Each element is a map produced by the terminal service. Relay settings are read for
    // ioTerminal, relay, set and timestamp, and antenna settings for antennaTerminal, set and
    // timestamp.
    List relaySettings = []
    List antennaSettings = []
    // One timestamp for all settings of this read, so the relay and antenna entries line up.
    Calendar from = Calendar.getInstance()
    // Relays are driven through the first IO terminal of this terminal, or of the thread when this
    // terminal has none.
    Terminal ioTerminal = terminalThread.getFirstIOTerminal(terminal)
    if (!ioTerminal)
      ioTerminal = terminalThread.getFirstIOTerminal()

    // direction is null without an antenna; isEntry turns it into the entry flag stored with the
    // event.
    Integer direction = antenna?.direction
    entry = terminalThread.isEntry(direction)
    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: 1: access=${access}, direction=${direction}, entry=${entry}, ioTerminal=${ioTerminal}, ioTerminal.io.outputDefinitions=${ioTerminal?.io?.outputDefinitions}")

    // Settings are built here only for granted reads; refusals are handled in the else branches
    // below.
    if (access)
    {
      // fixed relay assignment for the firmware configurations 16 and 24
      switch (terminalThread.firmwareConfiguration)
      {
        // Firmware configuration 16 replaces the output definitions with a single door relay:
        // RELAY1 for terminal offset 0 and RELAY2 for offset 1; other offsets keep their
        // definitions.
        case 16:
          switch (terminalThread.terminalOffset)
          {
            case 0:
              ioTerminal.io.outputDefinitions = []
              ioTerminal.io.outputDefinitions.add([(IO.OPENDOOR): IO.RELAY1])
              break
            case 1:
              // Offset 1 may have no IO terminal of its own and then borrows the first IO terminal
              // of the first terminal thread.
              if (!ioTerminal)
                ioTerminal = ClockworkTerminalRunner.terminalThreads.first().getFirstIOTerminal()
              ioTerminal.io.outputDefinitions = []
              ioTerminal.io.outputDefinitions.add([(IO.OPENDOOR): IO.RELAY2])
              break
          }
          break
        // Configuration 24 adds GENERALOPEN on RELAY1 for both offsets, while the door relay is
        // RELAY1 for offset 0 and RELAY2 for offset 1.
        case 24:
          switch (terminalThread.terminalOffset)
          {
            case 0:
              ioTerminal.io.outputDefinitions = []
              ioTerminal.io.outputDefinitions.add([(IO.OPENDOOR): IO.RELAY1])
              ioTerminal.io.outputDefinitions.add([(IO.GENERALOPEN): IO.RELAY1])
              break
            case 1:
              if (!ioTerminal)
                ioTerminal = ClockworkTerminalRunner.terminalThreads.first().getFirstIOTerminal()
              ioTerminal.io.outputDefinitions = []
              ioTerminal.io.outputDefinitions.add([(IO.OPENDOOR): IO.RELAY2])
              ioTerminal.io.outputDefinitions.add([(IO.GENERALOPEN): IO.RELAY1])
              break
          }
          break
      }
      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: 2: access=${access}, direction=${direction}, entry=${entry}, ioTerminal=${ioTerminal}, ioTerminal.io.outputDefinitions=${ioTerminal?.io?.outputDefinitions}")

      // Each output definition is a map from an IO function to its relay; every entry is checked
      // against the action of this read, so several definitions can add several settings.
      ioTerminal?.io?.outputDefinitions?.each
      { outputDefinition ->
        outputDefinition?.each
        { function, action ->
          switch (actionType)
          {
            // A plain access opens only outputs whose function matches: OPENDOOR always,
            // OPENENTRANCE for an entrance antenna and OPENEXIT for an exit antenna; other
            // functions add nothing.
            case ACTION_ACCESS:
              boolean doFunction = false
              // An active alarm system blocks door opening; this is checked once per output
              // definition entry, so the refusal is set even for entries that are not door
              // outputs.
              if (!terminalThread.alarmSystemActivated)
              {
                switch (function)
                {
                  case IO.OPENDOOR:
                    // The matched door function and its relay are remembered on lastDoorEvent,
                    // which is passed along when the event is saved.
                    terminalThread.lastDoorEvent.function = function
                    terminalThread.lastDoorEvent.action = action
                    doFunction = true
                    break
                  case IO.OPENENTRANCE:
                    if (direction == Antenna.ENTRANCE)
                    {
                      terminalThread.lastDoorEvent.function = function
                      terminalThread.lastDoorEvent.action = action
                      doFunction = true
                    }
                    break
                  case IO.OPENEXIT:
                    if (direction == Antenna.EXIT)
                    {
                      terminalThread.lastDoorEvent.function = function
                      terminalThread.lastDoorEvent.action = action
                      doFunction = true
                    }
                    break
                }

                if (doFunction)
                {
                  // antiPassBack receives the identification, the direction and the day scheduler
                  // detail, which is null for general access; a false result turns the grant into
                  // a refusal and queues deny settings instead.
                  if (terminalThread.antiPassBack(appliedIdentification, direction, inside?.daySchedulerPerson2Detail))
                  {
                    // The door relay and the antenna are held for unlockingTime, starting at the
                    // common timestamp.
                    relaySettings += ioTerminal.terminalServiceInstance.accecptDoorOpeningIO(ioTerminal, from.timeInMillis, unlockingTime, action)
                    if (antennaTerminal?.terminalServiceInstance)
                      antennaSettings += antennaTerminal.terminalServiceInstance.accecptDoorOpeningAntenna(antennaTerminal, from.timeInMillis, unlockingTime)
                  }
                  else
                  {
                    // The anti-passback refusal overwrites access and type, so later entries in
                    // the same output loop log the deny line.
                    access = false
                    type = EventTypeEnum.INVALID_ACCESS_BECAUSE_ANTI_PASS_BACK
                    relaySettings += ioTerminal.terminalServiceInstance.denyDoorOpeningIO(ioTerminal, from.timeInMillis)
                    if (antennaTerminal?.terminalServiceInstance)
                      antennaSettings += antennaTerminal.terminalServiceInstance.denyDoorOpeningAntenna(antennaTerminal, from.timeInMillis)
                  }
                }

                // This log line reflects the state after each entry, so it can appear once per
                // output definition.
                if (access)
                  ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: accept door opening terminalOffset=${terminalThread.terminalOffset}: (${relaySettings?.size()}/${antennaSettings?.size()})")
                else
                  ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: deny door opening terminalOffset=${terminalThread.terminalOffset}: (${relaySettings?.size()}/${antennaSettings?.size()})")
              }
              else
              {
                // An active alarm refuses plain access with its own event type, and no deny
                // setting is queued in this branch.
                ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, alarmsystem is activated -> no access")
                access = false
                type = EventTypeEnum.INVALID_ACCESS_BECAUSE_ALARMSYSTEM_IS_ACTIVE
              }
              break

            // Alarm activation pulses the relay mapped to IO.ACTIVATE_ALARMSYSTEM with a duration
            // of 1000, but only when the thread reports the alarm inactive; otherwise only the
            // event type records the refusal, and access stays true.
            case ACTION_ACTIVATE_ALARMSYSTEM:
              switch (function)
              {
                case IO.ACTIVATE_ALARMSYSTEM:
                  if (!terminalThread.alarmSystemActivated)
                  {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, ACTION_ACTIVATE_ALARMSYSTEM (2)")
                    relaySettings += ioTerminal.terminalServiceInstance.accecptDoorOpeningIO(ioTerminal, from.timeInMillis, 1000L, action)
                    type = EventTypeEnum.ACTIVATE_ALARMSSYTEM
                  }
                  else
                  {
                    ClockworkTerminalRunner.printToFile("Code: code=${code}, !ACTION_ACTIVATE_ALARMSYSTEM (2) -> terminalThread.alarmSystemActivated")
                    type = EventTypeEnum.INVALID_ACTIVATE_ALARMSSYTEM_BECAUSE_ALARMSYSTEM_IS_ACTIVE
                  }
                  break
                default:
                  ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, !ACTION_ACTIVATE_ALARMSYSTEM (2) -> !ACTIVATE_ALARMSYSTEM")
                  break
              }
              break

            // Deactivation mirrors activation: it pulses only when the alarm is active, and
            // otherwise sets an invalid-deactivation event type.
            case ACTION_DEACTIVATE_ALARMSYSTEM:
              switch (function)
              {
                case IO.DEACTIVATE_ALARMSYSTEM:
                  if (terminalThread.alarmSystemActivated)
                  {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, DEACTIVATE_ALARMSYSTEM (2)")
                    relaySettings += ioTerminal.terminalServiceInstance.accecptDoorOpeningIO(ioTerminal, from.timeInMillis, 1000L, action)
                    type = EventTypeEnum.DEACTIVATE_ALARMSYSTEM
                  }
                  else
                  {
                    ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, !DEACTIVATE_ALARMSYSTEM (2) -> !terminalThread.alarmSystemActivated")
                    type = EventTypeEnum.INVALID_DEACTIVATE_ALARMSSYTEM_BECAUSE_ALARMSYSTEM_IS_DEACTIVE
                  }
                  break
                default:
                  ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, !DEACTIVATE_ALARMSYSTEM (2) -> !DEACTIVATE_ALARMSYSTEM")
                  break
              }
              break

            // These actions switch no relay here; their effect is the flags, mode and end times
            // already set on the thread during authorisation.
            case ACTION_ACTIVATE_OFFICE:
            case ACTION_ACTIVATE_OFFICE_WITH_END:
            case ACTION_DEACTIVATE_OFFICE:
            case ACTION_ACTIVATE_GENERALLY_OPEN:
            case ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END:
            case ACTION_DEACTIVATE_GENERALLY_OPEN:
            case ACTION_ACTIVATE_GENERALLY_CLOSE:
            case ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END:
            case ACTION_DEACTIVATE_GENERALLY_CLOSE:
              break

            // Function 1 without end pulses the IO.FUNCTION_1 relay for
            // activateFunction1PincodeTime and gives antenna feedback for unlockingTime, but only
            // when that time is above 0; with 0, the latched flag set earlier is the whole effect.
            case ACTION_ACTIVATE_FUNCTION_1:
              if (!terminalThread.alarmSystemActivated)
              {
                switch (function)
                {
                  case IO.FUNCTION_1:
                    if (activateFunction1PincodeTime > 0)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, IO.FUNCTION_1, activateFunction1PincodeTime=${activateFunction1PincodeTime}")
                      relaySettings += ioTerminal.terminalServiceInstance.accecptDoorOpeningIO(ioTerminal, from.timeInMillis, activateFunction1PincodeTime, action)
                      if (antennaTerminal?.terminalServiceInstance)
                        antennaSettings += antennaTerminal.terminalServiceInstance.accecptDoorOpeningAntenna(antennaTerminal, from.timeInMillis, unlockingTime)
                    }
                    break
                }
              }
              else
              {
                ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, alarmsystem is activated -> no function1")
                access = false
                type = EventTypeEnum.INVALID_ACCESS_BECAUSE_ALARMSYSTEM_IS_ACTIVE
              }
              break

            // Function 2 follows the same rule with IO.FUNCTION_2 and
            // activateFunction2PincodeTime.
            case ACTION_ACTIVATE_FUNCTION_2:
              if (!terminalThread.alarmSystemActivated)
              {
                switch (function)
                {
                  case IO.FUNCTION_2:
                    if (activateFunction2PincodeTime > 0)
                    {
                      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, IO.FUNCTION_2, activateFunction2PincodeTime=${activateFunction2PincodeTime}")
                      relaySettings += ioTerminal.terminalServiceInstance.accecptDoorOpeningIO(ioTerminal, from.timeInMillis, activateFunction2PincodeTime, action)
                      if (antennaTerminal?.terminalServiceInstance)
                        antennaSettings += antennaTerminal.terminalServiceInstance.accecptDoorOpeningAntenna(antennaTerminal, from.timeInMillis, unlockingTime)
                    }
                    break
                }
              }
              else
              {
                ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: code=${code}, alarmsystem is activated -> no function2")
                access = false
                type = EventTypeEnum.INVALID_ACCESS_BECAUSE_ALARMSYSTEM_IS_ACTIVE
              }
              break

            // With-end and deactivate function actions send nothing here; authorisation already
            // changed the by-person flags.
            case ACTION_ACTIVATE_FUNCTION_1_WITH_END:
            case ACTION_DEACTIVATE_FUNCTION_1:
            case ACTION_ACTIVATE_FUNCTION_2_WITH_END:
            case ACTION_DEACTIVATE_FUNCTION_2:
              break
          }
        }
      }
    }
    else if (!terminalThread.alarmSystemActivated)
    {
      // A refusal while the alarm system is inactive sends deny settings to whichever of the IO
      // and antenna terminals has a service instance.
      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: NOT AUTHORISED!!!")
      if (ioTerminal?.terminalServiceInstance)
        relaySettings += ioTerminal.terminalServiceInstance.denyDoorOpeningIO(ioTerminal, from.timeInMillis)
      if (antennaTerminal?.terminalServiceInstance)
        antennaSettings += antennaTerminal.terminalServiceInstance.denyDoorOpeningAntenna(antennaTerminal, from.timeInMillis)
    }
    else
    {
      // With the alarm active, a refusal sends no relay or antenna setting at all.
      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: Code: NOT AUTHORISED!!! -> terminalThread.alarmSystemActivated")
    }

    if (access)
      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: accept door opening terminalOffset=${terminalThread.terminalOffset}: (${relaySettings?.size()}/${antennaSettings?.size()}), actionType=${actionType}")
    else
      ClockworkTerminalRunner.printToFile("terminalOffset-${terminalThread.terminalOffset}: deny door opening terminalOffset=${terminalThread.terminalOffset}: (${relaySettings?.size()}/${antennaSettings?.size()}), actionType=${actionType}")

    // Queued settings reach the hardware objects only now, after all checks, each with
    // unlockingTime as its duration.
    relaySettings.each
    { Map relaySetting ->
      relaySetting?.ioTerminal?.io?.addToSettings(relaySetting.relay, relaySetting.set, unlockingTime, relaySetting.timestamp)
    }

    // Antenna settings use the same argument layout as the pincode feedback above, with the set
    // flag taken from the service result.
    antennaSettings.each
    { Map antennaSetting ->
      antennaSetting?.antennaTerminal?.antenna?.addToSettings(false, false, antennaSetting.set, unlockingTime, antennaSetting.timestamp)
    }

    // Called after every read that gets this far, granted or not.
    ClockworkTerminalRunner.addEveryMinuteActionToEveryTerminalThread()

    // type holds at least INVALID_ACCESS from the baseline assignment, so every read reaching here
    // records an event unless the door feedback rule below suppresses it.
    if (type != null)
    {
      Boolean save = true
      // Only a valid access fills lastDoorEvent with this read's code, pincode, type, entry flag
      // and comment; its function and action were set in the output stage.
      if (type == EventTypeEnum.VALID_ACCESS)
      {
        terminalThread.lastDoorEvent.code = code
        terminalThread.lastDoorEvent.pincode = pincode
        terminalThread.lastDoorEvent.type = type
        terminalThread.lastDoorEvent.entry = entry
        terminalThread.lastDoorEvent.comment = comment

        // no event is saved here if a door feedback input is defined
        ioTerminal?.io?.inputDefinitions?.each
        { inputDefinition ->
          inputDefinition?.each
          { condition, action ->
            switch (action)
            {
              // Any door feedback input on the IO terminal suppresses saving for valid accesses;
              // refusals and all other event types are always saved.
              case IO.DOOR_FEEDBACK_OPEN_DOOR:
              case IO.DOOR_FEEDBACK_OPEN_ENTRANCE:
              case IO.DOOR_FEEDBACK_OPEN_EXIT:
                save = false
                break
            }
          }
        }
      }

      // The event carries the comment taken over from the armed action, for example an entered end
      // time, and is saved together with lastDoorEvent.
      if (save)
        EventService.save(terminalThread, new Event(code: code, pincode: pincode, type: type, entry: entry, comment: comment), terminalThread.lastDoorEvent)
    }
  }

  // Returns the first detail, across the day schedulers with this id, whose time window contains
  // the current minute and whose flag allows the action. Inside(false) carries no detail, so
  // callers read daySchedulerPerson2Detail only after checking inside.
  static Inside getInside(TerminalThread terminalThread, int daySchedulerPersonId, Date now, int actionType)
  {
    int nowTime = now.hours*60+now.minutes
    for (DaySchedulerPerson daySchedulerPerson in DaySchedulerPersonService.findAllById(terminalThread, daySchedulerPersonId))
    {
      for (DaySchedulerPerson2Detail daySchedulerPerson2Detail in daySchedulerPerson.daySchedulerPerson2Details)
      {
        // Windows are minutes since midnight with both ends inclusive: start 480 and end 1020
        // cover 08:00 to 17:00, so 12:15 gives nowTime 735 and matches, while 17:01 gives 1021 and
        // does not.
        if (daySchedulerPerson2Detail.start <= nowTime && daySchedulerPerson2Detail.end >= nowTime)
        {
          // Each action has its own permission flag on the detail; a detail whose window matches
          // but lacks the flag is skipped, and the search continues with later details and
          // schedulers.
          switch (actionType)
          {
            case ACTION_ACTIVATE_OFFICE:
              if (daySchedulerPerson2Detail.activateOffice)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_OFFICE_WITH_END:
              if (daySchedulerPerson2Detail.activateOfficeWithEnd)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_DEACTIVATE_OFFICE:
              if (daySchedulerPerson2Detail.deactivateOffice)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_GENERALLY_OPEN:
              if (daySchedulerPerson2Detail.activateGenerallyOpen)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END:
              if (daySchedulerPerson2Detail.activateGenerallyOpenWithEnd)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_DEACTIVATE_GENERALLY_OPEN:
              if (daySchedulerPerson2Detail.deactivateGenerallyOpen)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_GENERALLY_CLOSE:
              if (daySchedulerPerson2Detail.activateGenerallyClose)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END:
              if (daySchedulerPerson2Detail.activateGenerallyCloseWithEnd)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_DEACTIVATE_GENERALLY_CLOSE:
              if (daySchedulerPerson2Detail.deactivateGenerallyClose)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_ALARMSYSTEM:
              if (daySchedulerPerson2Detail.activateAlarmsystem)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_DEACTIVATE_ALARMSYSTEM:
              if (daySchedulerPerson2Detail.deactivateAlarmsystem)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_FUNCTION_1:
              if (daySchedulerPerson2Detail.activateFunction1)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_FUNCTION_1_WITH_END:
              if (daySchedulerPerson2Detail.activateFunction1WithEnd)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_DEACTIVATE_FUNCTION_1:
              if (daySchedulerPerson2Detail.deactivateFunction1)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_FUNCTION_2:
              if (daySchedulerPerson2Detail.activateFunction2)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_ACTIVATE_FUNCTION_2_WITH_END:
              if (daySchedulerPerson2Detail.activateFunction2WithEnd)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            case ACTION_DEACTIVATE_FUNCTION_2:
              if (daySchedulerPerson2Detail.deactivateFunction2)
                return new Inside(true, daySchedulerPerson2Detail)
              break
            // ACTION_ACCESS and any unknown action need the detail to allow entry or exit.
            default:
              if (daySchedulerPerson2Detail.entry || daySchedulerPerson2Detail.exit)
                return new Inside(true, daySchedulerPerson2Detail)
              break
          }
        }
      }
    }
    // No scheduler, no window containing now, or no permitting flag all end here.
    return new Inside(false)
  }

  // Returns the waiting period that an armed action keeps after its function pincode, in the same
  // milliseconds as Date.time, against which doSomething compares it.
  static long getTimeoutFromPrepardAction(TerminalThread terminalThread, int preparedAction)
  {
    // NO_ACTION and unknown values keep 0, though doSomething only asks for armed actions.
    long timeout = 0
    switch (preparedAction)
    {
      case ACTION_ACTIVATE_OFFICE:
        // Each period falls back to 10000 when unset, and a configured 0 also becomes 10000 under
        // Groovy truth.
        timeout = terminalThread.general?.activateOfficePincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_OFFICE_WITH_END:
        timeout = terminalThread.general?.activateOfficeWithEndPincodeWaitingPeriod?:10000
        break
      case ACTION_DEACTIVATE_OFFICE:
        timeout = terminalThread.general?.deactivateOfficePincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_GENERALLY_OPEN:
        timeout = terminalThread.general?.activateGenerallyOpenPincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_GENERALLY_OPEN_WITH_END:
        timeout = terminalThread.general?.activateGenerallyOpenWithEndPincodeWaitingPeriod?:10000
        break
      case ACTION_DEACTIVATE_GENERALLY_OPEN:
        timeout = terminalThread.general?.deactivateGenerallyOpenPincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_GENERALLY_CLOSE:
        timeout = terminalThread.general?.activateGenerallyClosePincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_GENERALLY_CLOSE_WITH_END:
        timeout = terminalThread.general?.activateGenerallyCloseWithEndPincodeWaitingPeriod?:10000
        break
      case ACTION_DEACTIVATE_GENERALLY_CLOSE:
        timeout = terminalThread.general?.deactivateGenerallyClosePincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_ALARMSYSTEM:
        timeout = terminalThread.general?.activateAlarmsystemPincodeWaitingPeriod?:10000
        break
      case ACTION_DEACTIVATE_ALARMSYSTEM:
        timeout = terminalThread.general?.deactivateAlarmsystemPincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_FUNCTION_1:
        timeout = terminalThread.general?.activateFunction1PincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_FUNCTION_1_WITH_END:
        timeout = terminalThread.general?.activateFunction1WithEndPincodeWaitingPeriod?:10000
        break
      case ACTION_DEACTIVATE_FUNCTION_1:
        timeout = terminalThread.general?.deactivateFunction1PincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_FUNCTION_2:
        timeout = terminalThread.general?.activateFunction2PincodeWaitingPeriod?:10000
        break
      case ACTION_ACTIVATE_FUNCTION_2_WITH_END:
        timeout = terminalThread.general?.activateFunction2WithEndPincodeWaitingPeriod?:10000
        break
      case ACTION_DEACTIVATE_FUNCTION_2:
        timeout = terminalThread.general?.deactivateFunction2PincodeWaitingPeriod?:10000
        break
    }
    return timeout
  }
}
