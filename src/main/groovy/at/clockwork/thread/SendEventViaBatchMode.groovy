/*
 * Runs one endless background thread per terminal that keeps the terminal in touch with a web
 * server and uploads its stored events in batches. Each pass checks the daily reboot minute, then
 * sends a keep-alive request carrying the MAC, IP, terminal address and version, and acts on the
 * JSON reply: it verifies and installs firmware and reboots, sets the clock, provisions an AES
 * key, replaces the whole access configuration, or runs door-open actions. When the keep-alive
 * succeeded it reads the per-terminal events file line by line from a saved byte offset, sends
 * each line, and stores the new offset after each success. All state is shared through the
 * TerminalThread it belongs to (online flag, General settings, schedule and identification lists)
 * and through files under /var/lib/clockwork.
 */
package at.clockwork.thread

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.communication.device.Device
import at.clockwork.communication.device.DeviceRaspberry
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.IdentificationType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.chiploxRaspberry.TerminalChiploxRaspberry
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.terminal.process.SorexCommunicationProcess
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.terminal.sorex.service.TerminalSorexService
import at.clockwork.domain.Antenna
import at.clockwork.domain.DaySchedulerDoor2Detail
import at.clockwork.domain.DaySchedulerPerson2Detail
import at.clockwork.domain.General
import at.clockwork.domain.service.AntennaService
import at.clockwork.domain.service.CalendarService
import at.clockwork.domain.service.DaySchedulerDoorService
import at.clockwork.domain.service.DaySchedulerPersonService
import at.clockwork.domain.service.FunctionService
import at.clockwork.domain.service.IdentificationService
import at.clockwork.domain.service.InputConditionService
import at.clockwork.domain.service.WeekSchedulerDoorService
import at.clockwork.domain.service.WeekSchedulerPersonService
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.transfer.gwtTransfer.client.enumeration.AntennaModelEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxActionEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxFunctionEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxInputConditionEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxPersonAccessScheduleEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.TerminalActionEnum
import at.clockwork.utility.Command
import at.clockwork.utility.ToolsService

import java.security.SecureRandom
import java.text.SimpleDateFormat

import wslite.json.JSONObject

/**
 * Thread fuer das Senden der Events vom Terminal (wenn Events im Batch-Modus uebertragen werden sollen)
 */
class SendEventViaBatchMode extends Thread
{
  // Owning terminal: its offset names the thread and every per-terminal file, its General supplies
  // hostname and address, its lists are replaced by server configuration, and its online flag is
  // set here on every outcome.
  TerminalThread terminalThread
  
  // Creating an instance is enough to run it, because the constructor starts the thread itself.
  SendEventViaBatchMode(TerminalThread terminalThread)
  {
    super()
    // The offset makes the name unique per terminal, e.g. offset 2 gives
    // "Thread-SendEventViaBatchMode-2".
    this.setName("Thread-SendEventViaBatchMode-${terminalThread.getTerminalOffset()}")

    // Must be assigned before start() below, because run() reads it from its first line on.
    this.terminalThread = terminalThread

    // Started here, so callers must not call start() again; Java throws
    // IllegalThreadStateException on a second start of the same Thread.
    this.start()
  }
  
  // Each pass is one cycle: reboot check, keep-alive, reply handling, then up to 1000 uploaded
  // events. The pauses inside the branches set the pace between passes.
  void run()
  {
    // The loop has no exit condition; every failure inside a pass is caught below so that the next
    // pass starts.
    while(1 == 1)
    {
      // Catches any exception not handled in the inner blocks, marks the terminal offline and
      // waits a minute before the next pass.
      try
      {        
        // zur eingestellten Uhrzeit wird das Geraet neu gestartet
        Date dateNow1 = new Date()

        // Compares minutes since local midnight with the configured reboot minute; for example
        // 03:30 is 3 * 60 + 30 = 210, so a reboot time of 210 matches during that whole minute.
        if(dateNow1.getHours() * 60 + dateNow1.getMinutes() == ClockworkTerminalRunner.getRebootTime())
        {
          // The keep-alive of this pass is also delayed by this sleep, and the reboot command runs
          // only after it.
          Thread.sleep(61 * 1000)   //etwas mehr als eine Minute schlafen, damit dieselbe Minute nicht erneut zutrifft

          ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): 03:30 -> reboot")

          // Runs the operating-system command "reboot" through Command; if execute() returns, the
          // pass carries on with the keep-alive below.
          Command hardwareReboot = new Command("reboot")
          hardwareReboot.execute()
        }

        // A missing General or hostname both yield an empty string, which sends the pass to the
        // offline branch at the end without any request.
        String hostname = terminalThread.getGeneral()?.getHostname() ?: ""

        if(hostname.size() > 0)
        {
          // Only the first address of the list is used, both as the reported local IP and for
          // looking up the MAC address.
          java.util.List inetAddresses = NetworkUtil.getIPAddresses()

          if(inetAddresses.size() > 0)
          {
            String ipAddress = inetAddresses.first().toString()

            String macAddress = NetworkUtil.getMacAddress(inetAddresses.first())
            // getGeneral() is not null here because the hostname test above needed it. The date is
            // formatted to milliseconds, and the offset is turned into a string by concatenation.
            LinkedHashMap params = ['macAddress':macAddress, 'localip':ipAddress, 'terminalOffset':"" + terminalThread.getTerminalOffset(),
                          'terminal':terminalThread.getGeneral().getAddress(), 'date':"${new Date().format("yyyy-MM-dd_HH:mm:ss.SSS")}",
                          'version':ClockworkTerminalRunner.getVersion()]

            // "Keep Alive"-Request abschicken
            Map result = ToolsService.restGet(hostname, '/clockworkHardwareV1KeepAlive', params)

            // Everything from reading the reply up to the configuration and terminal actions runs
            // inside this try. A failure marks the terminal offline and waits a minute, but
            // control then still reaches the error check below, which can set the terminal online
            // again and upload events.
            try
            {
              // gibt der Webserver Informationen zurueck?
              if(result.get('error') == true)
              {
                // Only a reply flagged with error true is logged in full; the code below still
                // runs and finds json null or empty.
                ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): clockworkHardwareV1KeepAlive-result=: $result")
              }

              // Null-safe navigation means a missing response or body leaves json null. Every
              // json?. test below is then false, and nothing is configured in this pass.
              JSONObject json = result?.response?.json

              // Set to true only when every firmware file arrived with a matching checksum; it
              // decides between rebooting and applying the rest of the reply.
              boolean updateFirmware = false

              // Groovy truth: a missing, null or empty firmwareFiles list skips the whole update.
              if(json?.firmwareFiles)
              {
                ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): START FIRMWARE-UPDATE!!!")

                // Decides below whether the downloaded files are kept, leading to a reboot, or
                // deleted again.
                boolean firmwareError = false  //true, wenn nicht alle Dateien korrekt ankommen

                // Each entry is a map from the server with webDirectoryName, fileName and md5. The
                // loop writes downloadName and targetName into the same map, and the cleanup loop
                // further down reads targetName back. Example: hostname "srv", directory "fw" and
                // file "a.bin" give the download name "srv/fw/a.bin".
                for(Map firmwareMap in json.firmwareFiles)
                {
                  // Pfade definieren
                  firmwareMap.downloadName = hostname + "/" + firmwareMap.get('webDirectoryName') + "/" + firmwareMap.get('fileName')

                  // The directory path is written out again as a string at targetName below; both
                  // must stay the same for the containment check to mean anything.
                  File updateDirectory = new File("/var/lib/clockwork/update")
                  // Resolved against the update directory so that a fileName with ".." or an
                  // absolute path can be detected by comparing canonical paths.
                  File targetFile = new File(updateDirectory, String.valueOf(firmwareMap.get('fileName')))

                  // die Zieldatei muss im Update-Verzeichnis liegen
                  if( ! targetFile.getCanonicalPath().startsWith(updateDirectory.getCanonicalPath() + File.separator))
                  {
                    // Example of a rejected name: "../x" resolves to /var/lib/clockwork/x, which
                    // does not start with "/var/lib/clockwork/update/". An empty name resolves to
                    // the directory itself, which lacks the trailing separator and is rejected
                    // too.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): invalid fileName=${firmwareMap.get('fileName')}")

                    // Marks the whole update as failed, so already downloaded files are removed
                    // below and no reboot happens.
                    firmwareError = true

                    // Leaves this entry and all later ones without targetName, so the cleanup loop
                    // skips them.
                    break
                  }

                  // Set only after the containment check passed, so every entry that has a
                  // targetName lies inside the update directory.
                  firmwareMap.targetName = "/var/lib/clockwork/update/" + firmwareMap.get('fileName')

                  // Logs source, target and the expected checksum before the download starts.
                  ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): download=${firmwareMap.get('downloadName')}, targetName=${firmwareMap.get('targetName')}, md5=${firmwareMap.get('md5')}")

                  // Download der Datei
                  ToolsService.saveUrl(firmwareMap.get('targetName'), firmwareMap.get('downloadName'))
                  
                  // MD5-Pruefsumme ausrechnen
                  String md5 = ToolsService.getMD5FromFile(firmwareMap.get('targetName'))
                  
                  // MD5-Pruefsumme mit der vom Server gelieferten Pruefsumme vergleichen
                  if( ! md5.equalsIgnoreCase(firmwareMap.get('md5')) )
                  {
                    // Logs the checksum computed from the downloaded file, next to its source, for
                    // comparison with the server value.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): Error in MD5: file=${firmwareMap.get('downloadName')}: md5=${md5}")

                    // The file whose checksum failed already has a targetName, so the cleanup loop
                    // deletes it along with the earlier files.
                    firmwareError = true

                    break     //wenn der MD5-Wert einmal nicht stimmt, brechen wir gleich ab
                  }
                }
                
                // Both the path check and the checksum check end the loop with firmwareError true,
                // so reaching here without it means every listed file passed.
                if( ! firmwareError)
                {
                  // bei Firmware-Update muss das Geraet durchgestartet werden
                  if(json.firmwareFiles.size() > 0)
                  {
                    // The size check is always true at this point, because an empty list would not
                    // have passed the truth test that opened the update.
                    updateFirmware = true
                  }
                }
                else
                {
                  // Deletes every file that reached the download step: all entries before the
                  // failing one plus the failing one itself when the checksum failed.
                  for(Map firmwareMap in json.firmwareFiles)
                  {
                    // Entries after the break, or the one rejected by the path check, never got a
                    // targetName and have nothing on disk from this pass.
                    if(firmwareMap.get('targetName') == null)
                    {
                      continue
                    }

                    // The path comes from the same map value that was used as the download target.
                    File file = new File(firmwareMap.get('targetName'))
                    
                    if(file)
                    {
                      // Logs each deletion so a failed update can be traced in the terminal log.
                      ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): delete file: targetName=${firmwareMap.get('targetName')}")
                      // vorsichtshalber die uebertragene Datei gleich wieder loeschen
                      file.delete()
                    }
                  }                
                }
              }
  
              // After a successful update the rest of the reply (clock, key, configuration,
              // actions) is not applied in this pass.
              if(updateFirmware)
              {
                // Marks in the log that all files were verified and the reboot follows.
                ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): END FIRMWARE-UPDATE!!!")
  
                // Neustart der Hardware auf der ein neues Firmwareupdate eingespielt wurde
                Command hardwareReboot = new Command("reboot")
                // If the command returns, control still continues to the event upload below.
                hardwareReboot.execute()
              }
              else
              {
                // The clock is set only when the server sends a date; it is applied before the
                // configuration, so all timestamps written afterwards use the new time.
                if(json?.date)    
                {
                  // die Systemzeit setzen
                  ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json?.date: " + json?.get('date') )
                  
                  // Expects exactly 14 digits: four for the year, then month, day, hour, minute
                  // and second. A different format makes parse() throw, which the catch below
                  // handles by going offline and skipping the rest of the reply.
                  SimpleDateFormat formatter = new SimpleDateFormat('yyyyMMddHHmmss')
                  Date newDate = formatter.parse("${json.get('date')}")
                  // The parsed Date is handed to ClockworkTerminalRunner, which sets the system
                  // time.
                  ClockworkTerminalRunner.setDate(newDate)
                }
  
                // Service fuer die Kommunikation mit den Sorex-Antennen
                TerminalSorexService terminalService = new TerminalSorexService()

                // bei Erstregistrierung an einer Antenne muss man zuerst den AES-KEY setzen
                if(json?.setAesKey)
                {
                  // A new TerminalSorexService is created on every pass; it is used both here and
                  // by the identification block further down.
                  ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): ----------- SendEventViaBatchMode: SetAesKey()")
                  // Logs which terminal thread and offset are receiving the new key.
                  ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): terminalThread / offset: " + terminalThread + " / " + terminalThread.getTerminalOffset())

                  // Starts empty and grows by one character per loop pass.
                  String aesKey = ""
                  // SecureRandom supplies the digits, so the key is not predictable from the time
                  // of day.
                  SecureRandom secureRandom = new SecureRandom()

                  // Each pass appends one digit from nextInt(10), which is 0 to 9; for example the
                  // draws 4, 0, 7 give "407" after three passes, and 16 passes give 16 characters.
                  for(int counter = 0; counter < 16; counter++)     //immer 16 Zeichen lang
                  {
                    // 0 bis 9, der "Schlüssel" besteht immer nur aus Zahlen von 0 bis 9
                    aesKey += secureRandom.nextInt(10)
                  }

                  // The same value is sent as both keys to setAESKey below.
                  String authenticationKey = aesKey

                  // Overwrites the per-offset key file with the new key as its only line;
                  // withWriter closes the file even if writing fails.
                  new File("/var/lib/clockwork/aesKey-${terminalThread.getTerminalOffset()}").withWriter
                  {
                    // Writes the key followed by a line separator.
                    out ->
                    out.writeLine(aesKey)
                  }

                  // Terminal initialisieren
                  terminalThread.getAntennaTerminals().each
                  {
                    // Every antenna terminal of this thread gets the same new key, followed by an
                    // authentication request. The returned processes are only printed to standard
                    // output; their results are not checked.
                    terminal ->
                    println("sorexTerminal=" + terminal?.getProperties())
                    // The terminal offset is passed along with the key to the service.
                    SorexCommunicationProcess communicationProcess = terminalService.setAESKey(terminal, terminalThread.getTerminalOffset(), aesKey, authenticationKey)
                    
                    // Prints the properties of the returned process, or null when the call returns
                    // none.
                    println("communicationProcess=" + communicationProcess?.properties)
                    // Separator line on standard output between the two calls.
                    println("-----------")

                    // Called right after the key is set on the same terminal, with a fixed
                    // 16-character value.
                    communicationProcess = terminalService.requestAuthentication(terminal, "1234567890123456")
                    // Prints the outcome of the authentication request for this terminal.
                    println("communicationProcess=" + communicationProcess?.properties)
                    // Separator between terminals on standard output.
                    println("-----------")
                  }
                }

                // vollstaendige Konfiguration vom Server uebernehmen
                if(json && (json?.terminalAddress || json?.unlockingTime || json?.hostname || json?.personDayAccessSchedules || json?.personAccessSchedules || json?.identifications))
                {
                  ///
                  /// allgemeine Einstellungen
                  /// -----------------------------------------------------------
                  General terminalGeneral = terminalThread.getGeneral()

                  // The configuration block is entered only when one of terminalAddress,
                  // unlockingTime, hostname, personDayAccessSchedules, personAccessSchedules or
                  // identifications is truthy. A reply carrying, for example, only calendars does
                  // not enter it. Each General setting is overwritten only when its key is present
                  // and not null; absent keys keep their current values.
                  if(json?.hostname != null && terminalGeneral != null)
                  {
                    // The new hostname takes effect on the next pass, because the hostname is read
                    // once at the top of each pass.
                    terminalGeneral.setHostname((String) json?.hostname)
                  }

                  if(json?.terminalAddress != null && terminalGeneral != null)
                  {
                    // The terminal address is sent as "terminal" in every later keep-alive and
                    // event request.
                    terminalGeneral.setAddress((int) json?.terminalAddress)
                  }

                  if(json?.unlockingTime != null && terminalGeneral != null)
                  {
                    // Used by the manual door-open actions below as the relay hold time in
                    // milliseconds.
                    terminalGeneral.setUnlockingTime((int) json?.unlockingTime)
                  }

                  // Each pincode below comes with a matching waiting-period value; both are copied
                  // separately, so a reply may update one without the other.
                  if(json?.activateOfficePincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateOfficePincode((String) json?.activateOfficePincode)
                  }

                  if(json?.activateOfficePincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateOfficePincodeWaitingPeriod((int) json?.activateOfficePincodeWaitingPeriod)
                  }

                  if(json?.activateOfficeWithEndPincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateOfficeWithEndPincode((String) json?.activateOfficeWithEndPincode)
                  }

                  if(json?.activateOfficeWithEndPincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateOfficeWithEndPincodeWaitingPeriod((int) json?.activateOfficeWithEndPincodeWaitingPeriod)
                  }

                  if(json?.deactivateOfficePincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateOfficePincode((String) json?.deactivateOfficePincode)
                  }

                  if(json?.deactivateOfficePincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateOfficePincodeWaitingPeriod((int) json?.deactivateOfficePincodeWaitingPeriod)
                  }

                  if(json?.activateGenerallyOpenPincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateGenerallyOpenPincode((String) json?.activateGenerallyOpenPincode)
                  }

                  if(json?.activateGenerallyOpenPincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateGenerallyOpenPincodeWaitingPeriod((int) json?.activateGenerallyOpenPincodeWaitingPeriod)
                  }

                  if(json?.deactivateGenerallyOpenPincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateGenerallyOpenPincode((String) json?.deactivateGenerallyOpenPincode)
                  }

                  if(json?.deactivateGenerallyOpenPincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateGenerallyOpenPincodeWaitingPeriod((int) json?.deactivateGenerallyOpenPincodeWaitingPeriod)
                  }

                  if(json?.activateAlarmsystemPincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateAlarmsystemPincode((String) json?.activateAlarmsystemPincode)
                  }

                  if(json?.activateAlarmsystemPincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateAlarmsystemPincodeWaitingPeriod((int) json?.activateAlarmsystemPincodeWaitingPeriod)
                  }

                  if(json?.deactivateAlarmsystemPincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateAlarmsystemPincode((String) json?.deactivateAlarmsystemPincode)
                  }

                  if(json?.deactivateAlarmsystemPincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateAlarmsystemPincodeWaitingPeriod((int) json?.deactivateAlarmsystemPincodeWaitingPeriod)
                  }

                  if(json?.activateFunction1Pincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction1Pincode((String) json?.activateFunction1Pincode)
                  }

                  if(json?.activateFunction1PincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction1PincodeWaitingPeriod((int) json?.activateFunction1PincodeWaitingPeriod)
                  }

                  // The two functions additionally have a time value that the other pincode groups
                  // lack.
                  if(json?.activateFunction1PincodeTime != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction1PincodeTime((int) json?.activateFunction1PincodeTime)
                  }

                  if(json?.activateFunction1WithEndPincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction1WithEndPincode((String) json?.activateFunction1WithEndPincode)
                  }

                  if(json?.activateFunction1WithEndPincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction1WithEndPincodeWaitingPeriod((int) json?.activateFunction1WithEndPincodeWaitingPeriod)
                  }

                  if(json?.deactivateFunction1Pincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateFunction1Pincode((String) json?.deactivateFunction1Pincode)
                  }

                  if(json?.deactivateFunction1PincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateFunction1PincodeWaitingPeriod((int) json?.deactivateFunction1PincodeWaitingPeriod)
                  }

                  // Same set of fields for the second function as for the first one above.
                  if(json?.activateFunction2Pincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction2Pincode((String) json?.activateFunction2Pincode)
                  }

                  if(json?.activateFunction2PincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction2PincodeWaitingPeriod((int) json?.activateFunction2PincodeWaitingPeriod)
                  }

                  if(json?.activateFunction2PincodeTime != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction2PincodeTime((int) json?.activateFunction2PincodeTime)
                  }

                  if(json?.activateFunction2WithEndPincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction2WithEndPincode((String) json?.activateFunction2WithEndPincode)
                  }

                  if(json?.activateFunction2WithEndPincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setActivateFunction2WithEndPincodeWaitingPeriod((int) json?.activateFunction2WithEndPincodeWaitingPeriod)
                  }

                  if(json?.deactivateFunction2Pincode != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateFunction2Pincode((String) json?.deactivateFunction2Pincode)
                  }

                  if(json?.deactivateFunction2PincodeWaitingPeriod != null && terminalGeneral != null)
                  {
                    terminalGeneral.setDeactivateFunction2PincodeWaitingPeriod((int) json?.deactivateFunction2PincodeWaitingPeriod)
                  }

                  // Marks in the log that the general settings were applied.
                  ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.allgemeines")



                  ///
                  /// terminalThread deklarieren
                  /// ------------------------------------------------------------------
                  /// zuerst einmal alles loeschen, danach werden die neuen Werte uebernommen
                  terminalThread.clearDaySchedulePersons()
                  // Every list is cleared before anything is saved, so the reply replaces the
                  // configuration completely instead of merging with it. A list whose key is
                  // missing from the reply stays empty afterwards.
                  terminalThread.clearWeekSchedulePersons()
                  // Door day schedules are cleared even when the reply sends no door schedules at
                  // all.
                  terminalThread.clearDayScheduleDoors()
                  // Door week schedules reference door day schedules by id, so both are cleared
                  // together.
                  terminalThread.clearWeekScheduleDoors()
                  // Identifications reference person week schedules, which were cleared just
                  // before.
                  terminalThread.clearIdentifications()
                  // Calendars are rebuilt only from the calendars key of this reply.
                  terminalThread.clearCalendars()
                  // Input conditions feed the IO definitions built further down, so an empty list
                  // there leads to empty input definitions.
                  terminalThread.clearInputConditions()
                  // The same holds for functions and the output definitions.
                  terminalThread.clearFunctions()
                  // Antennas must be saved again before the identification block, which tests them
                  // for a SOREX model.
                  terminalThread.clearAntennas()
                  
                  ///
                  /// personDayAccessSchedule
                  /// -----------------------------------------------------------
                  // Tagesmodelle der Mitarbeiter
                  if(json?.personDayAccessSchedules)
                  {
                    // Each day schedule is rebuilt from its id and a list of detail objects and
                    // saved as one unit; the person week schedules below refer to these ids.
                    json.personDayAccessSchedules.each { personDayAccessSchedule ->
                      int id = personDayAccessSchedule?.get('id')
                      // Holds the details of a single schedule; it is filled by the loop below and
                      // handed to the service whole.
                      java.util.List daySchedulerPerson2Details = new ArrayList<DaySchedulerPerson2Detail>()

                      // Each detail carries a start and end time and one flag per action that may
                      // happen in that time window; every JSON field is cast to the setter's
                      // primitive type.
                      personDayAccessSchedule?.details.each{ detail->
                        DaySchedulerPerson2Detail detail1 = new DaySchedulerPerson2Detail()

                        // The start and end values are taken over as integers without conversion.
                        detail1.setStart((int) detail?.get('startTime'))
                        detail1.setEnd((int) detail?.get('endTime'))
                        detail1.setEntry((boolean) detail?.get('entry'))
                        detail1.setExit((boolean) detail?.get('exit'))
                        detail1.setActivateOffice((boolean) detail?.get('activateOffice'))
                        detail1.setActivateOfficeWithEnd((boolean) detail?.get('activateOfficeWithEnd'))
                        // The end-of-office time belongs to the office-with-end action flagged
                        // just above.
                        detail1.setEndOfOfficeTime((int) detail?.get('endOfOfficeTime'))
                        detail1.setDeactivateOffice((boolean) detail?.get('deactivateOffice'))
                        detail1.setActivateGenerallyOpen((boolean) detail?.get('activateGenerallyOpen'))
                        detail1.setDeactivateGenerallyOpen((boolean) detail?.get('deactivateGenerallyOpen'))
                        detail1.setActivateAlarmsystem((boolean) detail?.get('activateAlarmsystem'))
                        detail1.setDeactivateAlarmsystem((boolean) detail?.get('deactivateAlarmsystem'))
                        detail1.setActivateFunction1((boolean) detail?.get('activateFunction1'))
                        detail1.setActivateFunction1WithEnd((boolean) detail?.get('activateFunction1WithEnd'))
                        // Time value that goes with the function-1-with-end flag.
                        detail1.setEndOfFunction1Time((int) detail?.get('endOfFunction1Time'))
                        detail1.setDeactivateFunction1((boolean) detail?.get('deactivateFunction1'))
                        detail1.setActivateFunction2((boolean) detail?.get('activateFunction2'))
                        detail1.setActivateFunction2WithEnd((boolean) detail?.get('activateFunction2WithEnd'))
                        // Time value that goes with the function-2-with-end flag.
                        detail1.setEndOfFunction2Time((int) detail?.get('endOfFunction2Time'))
                        detail1.setDeactivateFunction2((boolean) detail?.get('deactivateFunction2'))

                        // Details keep the order in which the server sent them.
                        daySchedulerPerson2Details.add(detail1)
                      }

                      // Saved through the service, which receives the owning terminal thread
                      // together with the new data as a map.
                      DaySchedulerPersonService.save(terminalThread, [id:id, daySchedulerPerson2Details:daySchedulerPerson2Details])
                    }
                    // Logs how many person day schedules the terminal thread holds after saving.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.personDayAccessSchedules: " + terminalThread.getDaySchedulerPersons().size())
                  }


                  ///
                  /// personAccessSchedule
                  /// -----------------------------------------------------------
                  // Wochenmodelle der Mitarbeiter auf Basis der Tagesmodelle
                  if(json?.personAccessSchedules)
                  {
                    // Week schedules map each weekday and five special days to the id of a person
                    // day schedule saved just above; for example mondayId 3 points at the day
                    // schedule whose id is 3. The day schedules must therefore be processed first.
                    json.personAccessSchedules.each { personAccessSchedule ->
                      int id = personAccessSchedule?.get('id')

                      // The schedule's mode is read from the JSON value and passed on unchanged.
                      ChiploxPersonAccessScheduleEnum chiploxPersonAccessScheduleEnum = personAccessSchedule?.get('chiploxPersonAccessScheduleEnum')

                      // Each id is cast to int from the JSON value.
                      int mondayId = personAccessSchedule?.get('mondayChiploxPersonDayAccessScheduleId')
                      int tuesdayId = personAccessSchedule?.get('tuesdayChiploxPersonDayAccessScheduleId')
                      int wednesdayId = personAccessSchedule?.get('wednesdayChiploxPersonDayAccessScheduleId')
                      int thursdayId = personAccessSchedule?.get('thursdayChiploxPersonDayAccessScheduleId')
                      int fridayId = personAccessSchedule?.get('fridayChiploxPersonDayAccessScheduleId')
                      int saturdayId = personAccessSchedule?.get('saturdayChiploxPersonDayAccessScheduleId')
                      int sundayId = personAccessSchedule?.get('sundayChiploxPersonDayAccessScheduleId')
                      int specialDay1Id = personAccessSchedule?.get('specialDay1ChiploxPersonDayAccessScheduleId')
                      int specialDay2Id = personAccessSchedule?.get('specialDay2ChiploxPersonDayAccessScheduleId')
                      int specialDay3Id = personAccessSchedule?.get('specialDay3ChiploxPersonDayAccessScheduleId')
                      int specialDay4Id = personAccessSchedule?.get('specialDay4ChiploxPersonDayAccessScheduleId')
                      int specialDay5Id = personAccessSchedule?.get('specialDay5ChiploxPersonDayAccessScheduleId')
                      // Special days 6 to 25 are not read from the reply and are always saved as
                      // 0.
                      int specialDay6Id = 0
                      int specialDay7Id = 0
                      int specialDay8Id = 0
                      int specialDay9Id = 0
                      int specialDay10Id = 0
                      int specialDay11Id = 0
                      int specialDay12Id = 0
                      int specialDay13Id = 0
                      int specialDay14Id = 0
                      int specialDay15Id = 0
                      int specialDay16Id = 0
                      int specialDay17Id = 0
                      int specialDay18Id = 0
                      int specialDay19Id = 0
                      int specialDay20Id = 0
                      int specialDay21Id = 0
                      int specialDay22Id = 0
                      int specialDay23Id = 0
                      int specialDay24Id = 0
                      int specialDay25Id = 0

                      // The service receives all 25 special-day keys, so its map always has the
                      // same shape.
                      WeekSchedulerPersonService.save(terminalThread, [id:id, chiploxPersonAccessScheduleEnum:chiploxPersonAccessScheduleEnum,
                                                                       mondayId:mondayId, tuesdayId:tuesdayId, wednesdayId:wednesdayId,
                                                                       thursdayId:thursdayId, fridayId:fridayId, saturdayId:saturdayId,
                                                                       sundayId:sundayId, specialDay1Id:specialDay1Id, specialDay2Id:specialDay2Id,
                                                                       specialDay3Id:specialDay3Id, specialDay4Id:specialDay4Id, specialDay5Id:specialDay5Id,
                                                                       specialDay6Id:specialDay6Id, specialDay7Id:specialDay7Id, specialDay8Id:specialDay8Id,
                                                                       specialDay9Id:specialDay9Id, specialDay10Id:specialDay10Id, specialDay11Id:specialDay11Id,
                                                                       specialDay12Id:specialDay12Id, specialDay13Id:specialDay13Id, specialDay14Id:specialDay14Id,
                                                                       specialDay15Id:specialDay15Id, specialDay16Id:specialDay16Id, specialDay17Id:specialDay17Id,
                                                                       specialDay18Id:specialDay18Id, specialDay19Id:specialDay19Id, specialDay20Id:specialDay20Id,
                                                                       specialDay21Id:specialDay21Id, specialDay22Id:specialDay22Id, specialDay23Id:specialDay23Id,
                                                                       specialDay24Id:specialDay24Id, specialDay25Id:specialDay25Id])
                    }
                    // Logs how many person week schedules the terminal thread holds after saving.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.personAccessSchedules: " + terminalThread.getWeekSchedulerPersons().size())
                  }


                  ///
                  /// doorDayAccessSchedules
                  /// -----------------------------------------------------------
                  // Tagesmodelle der Türen
                  if(json?.doorDayAccessSchedules)
                  {
                    // Door day schedules have only a start and end per detail, without the action
                    // flags of the person schedules.
                    json.doorDayAccessSchedules.each { daySchedulerDoor ->
                      int id = daySchedulerDoor?.get('id')
                      // Collects the time windows of one door day schedule.
                      java.util.List daySchedulerDoor2Details = new ArrayList<DaySchedulerDoor2Detail>()

                      daySchedulerDoor?.details.each{ detail->
                        DaySchedulerDoor2Detail detail1 = new DaySchedulerDoor2Detail()

                        // Start and end are taken over as integers, like those of the person day
                        // schedules.
                        detail1.setStart((int) detail?.get('startTime'))
                        detail1.setEnd((int) detail?.get('endTime'))

                        // Details keep the server's order.
                        daySchedulerDoor2Details.add(detail1)
                      }

                      // Saved with its id so door week schedules below can refer to it.
                      DaySchedulerDoorService.save(terminalThread, [id:id, daySchedulerDoor2Details:daySchedulerDoor2Details])
                    }

                    // Logs the number of door day schedules now held.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.doorDayAccessSchedules: " + terminalThread.getDaySchedulerDoors().size())
                  }


                  ///
                  /// doorAccessSchedules
                  /// -----------------------------------------------------------
                  // Wochenmodelle für Türen auf Basis der Tagesmodelle
                  if(json?.doorAccessSchedules)
                  {
                    // Door week schedules add an optional validity period to the day mapping of
                    // the person week schedules.
                    json.doorAccessSchedules.each { doorAccessSchedule ->
                      int id = doorAccessSchedule?.get('id')

                      // Timestamps are milliseconds since the epoch, because they are passed
                      // straight to new Date(long).
                      long startTimestamp = doorAccessSchedule?.get('startTimestamp')
                      long endTimestamp = doorAccessSchedule?.get('endTimestamp')

                      // Both dates stay null unless the period check below sets them.
                      Date startDate = null
                      Date endDate = null

                      // Example: start 0 and end 0 save null dates; start 1000 and end 5000 save
                      // two Dates one 4000 ms apart.
                      if( startTimestamp != endTimestamp)   // gleiche Zeitstempel: Zeitraum ohne Beginn und Ende (startDate/endDate bleiben null)
                      {
                        startDate = new Date(startTimestamp)
                        endDate = new Date(endTimestamp)
                      }

                      // Each weekday id refers to a door day schedule saved just above.
                      int mondayId = doorAccessSchedule?.get('mondayChiploxDoorDayAccessScheduleId')
                      int tuesdayId = doorAccessSchedule?.get('tuesdayChiploxDoorDayAccessScheduleId')
                      int wednesdayId = doorAccessSchedule?.get('wednesdayChiploxDoorDayAccessScheduleId')
                      int thursdayId = doorAccessSchedule?.get('thursdayChiploxDoorDayAccessScheduleId')
                      int fridayId = doorAccessSchedule?.get('fridayChiploxDoorDayAccessScheduleId')
                      int saturdayId = doorAccessSchedule?.get('saturdayChiploxDoorDayAccessScheduleId')
                      int sundayId = doorAccessSchedule?.get('sundayChiploxDoorDayAccessScheduleId')
                      int specialDay1Id = doorAccessSchedule?.get('specialDay1ChiploxDoorDayAccessScheduleId')
                      int specialDay2Id = doorAccessSchedule?.get('specialDay2ChiploxDoorDayAccessScheduleId')
                      int specialDay3Id = doorAccessSchedule?.get('specialDay3ChiploxDoorDayAccessScheduleId')
                      int specialDay4Id = doorAccessSchedule?.get('specialDay4ChiploxDoorDayAccessScheduleId')
                      int specialDay5Id = doorAccessSchedule?.get('specialDay5ChiploxDoorDayAccessScheduleId')
                      // Special days 6 to 25 are always saved as 0 for doors too.
                      int specialDay6Id = 0
                      int specialDay7Id = 0
                      int specialDay8Id = 0
                      int specialDay9Id = 0
                      int specialDay10Id = 0
                      int specialDay11Id = 0
                      int specialDay12Id = 0
                      int specialDay13Id = 0
                      int specialDay14Id = 0
                      int specialDay15Id = 0
                      int specialDay16Id = 0
                      int specialDay17Id = 0
                      int specialDay18Id = 0
                      int specialDay19Id = 0
                      int specialDay20Id = 0
                      int specialDay21Id = 0
                      int specialDay22Id = 0
                      int specialDay23Id = 0
                      int specialDay24Id = 0
                      int specialDay25Id = 0

                      // Saves dates and day ids together in one map per door week schedule.
                      WeekSchedulerDoorService.save(terminalThread, [id:id, startDate:startDate, endDate:endDate,
                                                                     mondayId:mondayId, tuesdayId:tuesdayId, wednesdayId:wednesdayId,
                                                                     thursdayId:thursdayId, fridayId:fridayId, saturdayId:saturdayId,
                                                                     sundayId:sundayId, specialDay1Id:specialDay1Id, specialDay2Id:specialDay2Id,
                                                                     specialDay3Id:specialDay3Id, specialDay4Id:specialDay4Id, specialDay5Id:specialDay5Id,
                                                                     specialDay6Id:specialDay6Id, specialDay7Id:specialDay7Id, specialDay8Id:specialDay8Id,
                                                                     specialDay9Id:specialDay9Id, specialDay10Id:specialDay10Id, specialDay11Id:specialDay11Id,
                                                                     specialDay12Id:specialDay12Id, specialDay13Id:specialDay13Id, specialDay14Id:specialDay14Id,
                                                                     specialDay15Id:specialDay15Id, specialDay16Id:specialDay16Id, specialDay17Id:specialDay17Id,
                                                                     specialDay18Id:specialDay18Id, specialDay19Id:specialDay19Id, specialDay20Id:specialDay20Id,
                                                                     specialDay21Id:specialDay21Id, specialDay22Id:specialDay22Id, specialDay23Id:specialDay23Id,
                                                                     specialDay24Id:specialDay24Id, specialDay25Id:specialDay25Id])
                    }
                    // Logs the number of door week schedules now held.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.doorAccessSchedules: " + terminalThread.getWeekSchedulerDoors().size())
                  }


                  ///
                  /// calendars
                  /// -----------------------------------------------------------
                  // Kalender
                  if(json?.calendars)
                  {
                    // Each calendar entry pairs a date from a millisecond timestamp with a day
                    // type; they are saved one by one.
                    json.calendars.each { calendar ->
                      long timestamp = calendar?.get('timestamp')
                      Date calendarDate = new Date(timestamp)
                      // The day type is cast to int and passed on unchanged.
                      int dayType = calendar?.get('dayType')

                      // Saved with the owning terminal thread, like the other services.
                      CalendarService.save(terminalThread, [date:calendarDate, dayType:dayType])
                    }
                    // Logs the number of calendar entries now held.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.calendars: " + terminalThread.getCalendars().size())
                  }


                  ///
                  /// inputConditions
                  /// -----------------------------------------------------------
                  // Eingangsbedingungen
                  if(json?.inputConditions)
                  {
                    // Translates each condition from the enum names used by the server into IO
                    // integer constants. A name not listed in a switch leaves its value at 0, and
                    // the entry is then skipped.
                    json.inputConditions.each { inputCondition ->

                      int chiploxInputConditionEnum = 0
                      // Both values start at 0, which is the "not recognised" marker for the test
                      // at the end.
                      int chiploxActionEnum = 0

                      // Groovy's switch matches when the JSON value equals the toString() of the
                      // listed constant, so the server must send those exact strings.
                      switch (inputCondition?.get('chiploxInputConditionEnum'))
                      {
                        case ChiploxInputConditionEnum.INPUT_1_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT1SET
                          break

                        case ChiploxInputConditionEnum.INPUT_1_NOT_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT1NOTSET
                          break

                        case ChiploxInputConditionEnum.INPUT_2_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT2SET
                          break

                        case ChiploxInputConditionEnum.INPUT_2_NOT_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT2NOTSET
                          break

                        case ChiploxInputConditionEnum.INPUT_3_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT3SET
                          break

                        case ChiploxInputConditionEnum.INPUT_3_NOT_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT3NOTSET
                          break

                        case ChiploxInputConditionEnum.INPUT_4_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT4SET
                          break

                        case ChiploxInputConditionEnum.INPUT_4_NOT_SET.toString():
                          chiploxInputConditionEnum = IO.INPUT4NOTSET
                          break
                      }

                      // Input conditions accept more actions than functions do: the four alarm and
                      // open-door webservice actions and CHANGED_INPUT_STATE_WEBSERVICE are
                      // handled only in this switch.
                      switch (inputCondition?.get('chiploxActionEnum'))
                      {
                        case ChiploxActionEnum.ALARMSYSTEM_IS_ACTIVATED.toString():
                          chiploxActionEnum = IO.ALARMSYSTEM_IS_ACTIVATED
                          break

                        case ChiploxActionEnum.ALARMSYSTEM_IS_DEACTIVATED.toString():
                          chiploxActionEnum = IO.ALARMSYSTEM_IS_DEACTIVATED
                          break

                        case ChiploxActionEnum.DISABLE_ANTENNA_1.toString():
                          chiploxActionEnum = IO.DISABLEANTENNA1
                          break

                        case ChiploxActionEnum.DISABLE_ANTENNA_2.toString():
                          chiploxActionEnum = IO.DISABLEANTENNA2
                          break

                        case ChiploxActionEnum.DISABLE_ANTIPASSBACK.toString():
                          chiploxActionEnum = IO.DISABLEANTIPASSBACK
                          break

                        case ChiploxActionEnum.RELAY_1.toString():
                          chiploxActionEnum = IO.RELAY1
                          break

                        case ChiploxActionEnum.RELAY_1_2.toString():
                          chiploxActionEnum = IO.RELAY1plus2
                          break

                        case ChiploxActionEnum.RELAY_2.toString():
                          chiploxActionEnum = IO.RELAY2
                          break

                        case ChiploxActionEnum.CHANGED_INPUT_STATE_WEBSERVICE.toString():
                          // Printed to standard output only, not to the log file.
                          println("SendEventViaBatchMode.run(): inputCondition.chiploxActionEnum=CHANGED_INPUT_STATE_WEBSERVICE")
                          chiploxActionEnum = IO.CHANGED_INPUT_STATE_WEBSERVICE
                          break

                        case ChiploxActionEnum.OPEN_DOOR_WEBSERVICE.toString():
                          chiploxActionEnum = IO.OPEN_DOOR_WEBSERVICE
                          break

                        case ChiploxActionEnum.OPEN_ENTRANCE_WEBSERVICE.toString():
                          chiploxActionEnum = IO.OPEN_ENTRANCE_WEBSERVICE
                          break

                        case ChiploxActionEnum.OPEN_EXIT_WEBSERVICE.toString():
                          chiploxActionEnum = IO.OPEN_EXIT_WEBSERVICE
                          break

                        case ChiploxActionEnum.GENERAL_OPEN_WEBSERVICE.toString():
                          chiploxActionEnum = IO.GENERAL_OPEN_WEBSERVICE
                          break

                        case ChiploxActionEnum.ACTIVATE_ALARMSYSTEM_WEBSERVICE.toString():
                          chiploxActionEnum = IO.ACTIVATE_ALARMSYSTEM_WEBSERVICE
                          break

                        case ChiploxActionEnum.DEACTIVATE_ALARMSYSTEM_WEBSERVICE.toString():
                          chiploxActionEnum = IO.DEACTIVATE_ALARMSYSTEM_WEBSERVICE
                          break
                      }
                      
                      // Groovy truth treats 0 as false, so a condition is saved only when both its
                      // input and its action were recognised.
                      if(chiploxInputConditionEnum && chiploxActionEnum)
                      {
                        // Each saved pair later becomes one entry of the input definitions.
                        InputConditionService.save(terminalThread, [chiploxInputConditionEnum:chiploxInputConditionEnum, chiploxActionEnum:chiploxActionEnum])
                      }
                    }
                    // Logs the number of input conditions now held.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.inputConditions: " + terminalThread.getInputConditions().size())
                  }

                  ///
                  /// antennas
                  /// -----------------------------------------------------------
                  // Antennen
                  if(json?.antennas)
                  {
                    // Only the model is stored for each antenna; a model name other than SOREX,
                    // PHG or WIELER_RADIO leaves it null, and the entry is skipped.
                    json.antennas.each { antenna ->

                      AntennaModelEnum antennaModelEnum = null

                      // Matches the JSON string against each model's toString().
                      switch (antenna?.get('antennaModelEnum'))
                      {
                        case AntennaModelEnum.SOREX.toString():
                          antennaModelEnum = AntennaModelEnum.SOREX
                          break

                        case AntennaModelEnum.PHG.toString():
                          antennaModelEnum = AntennaModelEnum.PHG
                          break

                        case AntennaModelEnum.WIELER_RADIO.toString():
                          antennaModelEnum = AntennaModelEnum.WIELER_RADIO
                          break
                      }

                      // Unknown models are dropped silently, without a log entry.
                      if(antennaModelEnum != null)
                      {
                        // The saved models decide later whether the Sorex setup runs for
                        // identifications.
                        AntennaService.save(terminalThread, [antennaModelEnum:antennaModelEnum])
                      }
                    }

                    // Logs the number of antennas now held.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.antennas: " + terminalThread.getAntennas().size())
                  }


                  ///
                  /// functions
                  /// -----------------------------------------------------------
                  // Funktionen
                  if(json?.functions)
                  {
                    // Functions map an operating function to an output action, using the same
                    // 0-means-unrecognised rule as the input conditions.
                    json.functions.each { function ->

                      int chiploxFunctionEnum = 0
                      // Starts at 0, so an action outside the list below blocks the save.
                      int chiploxActionEnum = 0

                      // Eight function names are recognised; the two function names map to
                      // FUNCTION_1 and FUNCTION_2.
                      switch (function?.get('chiploxFunctionEnum'))
                      {
                        case ChiploxFunctionEnum.ACTIVATE_ALARMSYSTEM.toString():
                          chiploxFunctionEnum = IO.ACTIVATE_ALARMSYSTEM
                          break

                        case ChiploxFunctionEnum.DEACTIVATE_ALARMSYSTEM.toString():
                          chiploxFunctionEnum = IO.DEACTIVATE_ALARMSYSTEM
                          break

                        case ChiploxFunctionEnum.GENERAL_OPEN.toString():
                          chiploxFunctionEnum = IO.GENERALOPEN
                          break

                        case ChiploxFunctionEnum.OPEN_DOOR.toString():
                          chiploxFunctionEnum = IO.OPENDOOR
                          break

                        case ChiploxFunctionEnum.OPEN_ENTRANCE.toString():
                          chiploxFunctionEnum = IO.OPENENTRANCE
                          break

                        case ChiploxFunctionEnum.OPEN_EXIT.toString():
                          chiploxFunctionEnum = IO.OPENEXIT
                          break

                        case ChiploxFunctionEnum.ACTIVATE_FUNCTION_1.toString():
                          chiploxFunctionEnum = IO.FUNCTION_1
                          break

                        case ChiploxFunctionEnum.ACTIVATE_FUNCTION_2.toString():
                          chiploxFunctionEnum = IO.FUNCTION_2
                          break
                      }

                      // Only the eight relay, alarm-state and disable actions are accepted here;
                      // the webservice actions stay 0 and the function is skipped.
                      switch (function?.get('chiploxActionEnum'))
                      {
                        case ChiploxActionEnum.ALARMSYSTEM_IS_ACTIVATED.toString():
                          chiploxActionEnum = IO.ALARMSYSTEM_IS_ACTIVATED
                          break

                        case ChiploxActionEnum.ALARMSYSTEM_IS_DEACTIVATED.toString():
                          chiploxActionEnum = IO.ALARMSYSTEM_IS_DEACTIVATED
                          break

                        case ChiploxActionEnum.DISABLE_ANTENNA_1.toString():
                          chiploxActionEnum = IO.DISABLEANTENNA1
                          break

                        case ChiploxActionEnum.DISABLE_ANTENNA_2.toString():
                          chiploxActionEnum = IO.DISABLEANTENNA2
                          break

                        case ChiploxActionEnum.DISABLE_ANTIPASSBACK.toString():
                          chiploxActionEnum = IO.DISABLEANTIPASSBACK
                          break

                        case ChiploxActionEnum.RELAY_1.toString():
                          chiploxActionEnum = IO.RELAY1
                          break

                        case ChiploxActionEnum.RELAY_1_2.toString():
                          chiploxActionEnum = IO.RELAY1plus2
                          break

                        case ChiploxActionEnum.RELAY_2.toString():
                          chiploxActionEnum = IO.RELAY2
                          break
                      }

                      // Both values must be non-zero, as for input conditions.
                      if(chiploxFunctionEnum && chiploxActionEnum)
                      {
                        // Each saved pair later becomes one entry of the output definitions.
                        FunctionService.save(terminalThread, [chiploxFunctionEnum:chiploxFunctionEnum, chiploxActionEnum:chiploxActionEnum])
                      }
                    }
                    // Logs the number of functions now held.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.functions: " + terminalThread.getFunctions().size())
                  }


                  ///
                  /// IO-Definitionen setzen
                  /// -----------------------------------------------------------
                  ClockworkTerminalRunner.getDevices().each { Device device ->
                    if(device instanceof DeviceRaspberry)
                    {
                      // Applies this thread's conditions and functions to every
                      // TerminalChiploxRaspberry on every DeviceRaspberry known to the runner, not
                      // only to terminals of this terminal thread.
                      device.getTerminals().each { Terminal terminal ->
                        if(terminal instanceof TerminalChiploxRaspberry)
                        {
                          // Each element is a single-entry map from the input constant to its
                          // action; for example INPUT1SET with RELAY1 gives [(IO.INPUT1SET):
                          // IO.RELAY1].
                          java.util.List inputDefinitions = []
                          // Built in the same way from function to action; the manual door-open
                          // code below reads these maps back.
                          java.util.List outputDefinitions = []

                          //Maps pro Eingang befüllen
                          terminalThread.getInputConditions().each { inputDefinitions += [(it.getChiploxInputConditionEnum()) : it.getChiploxActionEnum()] }
                          // Adding a Map to a List with += appends the map as one element, so the
                          // list keeps the order of getFunctions().
                          terminalThread.getFunctions().each { outputDefinitions += [(it.getChiploxFunctionEnum()) : it.getChiploxActionEnum()] }

                          //erkennen, ob sich die IO-Definitionen geändert haben
                          //Anzahl erst mal:
                          if(inputDefinitions.size() != terminal.getIo().getInputDefinitions()?.size())
                          {
                            // A null current list also counts as changed, because its null size
                            // never equals the new size, even when the new list is empty.
                            terminal.setInputDefinitionsChanged(true)   //schauen, ob sich die Anzahl geändert hat
                          }
                          else // Anzahl ist gleich, die Inhalte vergleichen
                          {
                            // Runs only when the sizes match, so the index is valid in both lists.
                            for(int i = 0; i < inputDefinitions.size(); i++)
                            {
                              // Compares as strings, e.g. "[1:5]" against "[1:6]", which catches
                              // any changed key or value at the same position, and also a change
                              // of order.
                              if(inputDefinitions[i].toString() != terminal.getIo().getInputDefinitions()[i].toString())    //als String vergleichen
                              {
                                // The flag is only ever set to true in this code, never back to
                                // false.
                                terminal.setInputDefinitionsChanged(true)
                              }
                            }
                          }

                          if(outputDefinitions.size() != terminal.getIo().getOutputDefinitions()?.size())
                          {
                            // Same rule as for the inputs: a differing size or a null current list
                            // sets the flag.
                            terminal.setOutputDefinitionsChanged(true)   //schauen, ob sich die Anzahl geändert hat
                          }
                          else // Anzahl ist gleich, die Inhalte vergleichen
                          {
                            for(int i = 0; i < outputDefinitions.size(); i++)
                            {
                              // Position-by-position string comparison, as for the inputs.
                              if(outputDefinitions[i].toString() != terminal.getIo().getOutputDefinitions()[i].toString())  //als String vergleichen
                              {
                                // Only sets the flag; the definitions are replaced right after.
                                terminal.setOutputDefinitionsChanged(true)
                              }
                            }
                          }

                          // Replaced only after the comparison, because the comparison reads the
                          // old lists.
                          terminal.getIo().setInputDefinitions(inputDefinitions)
                          // The new output definitions are what the manual door-open actions read.
                          terminal.getIo().setOutputDefinitions(outputDefinitions)
                        }
                      }
                    }
                  }


                  ///
                  /// Identifikationen
                  /// -----------------------------------------------------------
                  if(json?.identifications)
                  {
                    // When a SOREX antenna is configured and antenna terminals exist, the first
                    // antenna terminal is first given the name "Clockwork" before the
                    // identifications are sent.
                    TerminalCommunicationProcess communicationProcess = null

                    // Wenn wir Sorex-Antennen haben
                    if(terminalThread.getAntennas().any{ Antenna antenna -> antenna.getAntennaModelEnum() == AntennaModelEnum.SOREX} && terminalThread.getAntennaTerminals())
                    {
                      // Terminal initialisieren
                      communicationProcess = terminalService.setName(terminalThread.getAntennaTerminals().first(), "Clockwork", true)
                    }

                    // Mitarbeiter mit ihren Identifikationen uebernehmen
                    json.identifications.each {identification ->
                      String code = identification.get('identificationCode')
                      // Every identification is saved with an empty pincode.
                      String pincode = ''

                      // Every identification gets these fixed flag values.
                      int flags1 = 3        //Standard

                      int flags2 = 0        //Standard
  
                      // Refers to a person week schedule saved above by its id.
                      int weekSchedulerPersonId = identification.get('personAccessScheduleId')

                      // Compared below with the Bluetooth type to decide whether the Sorex user
                      // calls are made.
                      int identificationTypeId = identification.get('identificationTypeId')
  
                      // Checked before the save, because after the save the code would be found; a
                      // null lookup makes it true.
                      boolean newIdentification = !terminalThread.getIdentification(code)

                      // Saved for every type; only the Bluetooth type also talks to the antenna.
                      IdentificationService.save(terminalThread, [code:code, pincode:pincode, flags1:flags1, flags2:flags2,
                                               weekSchedulerPersonId:weekSchedulerPersonId, identificationTypeId:identificationTypeId])
                      // The Sorex calls use the first antenna terminal; when the terminal thread
                      // has none, first() throws, and the catch below ends the pass.
                      if(identificationTypeId == IdentificationType.BLUETOOTH_LOW_ENERGY)
                      {
                        // The server id doubles as the user id on the antenna.
                        long id = identification.get('id')
                        String user = identification.get('user')
                        String setupCode = identification.get('setupCode')

                        new Identification()

                        // A repair request is handled like a new identification.
                        boolean repairing = identification.get('repairing')

                        // New or repaired entries are deleted, added again and given their device;
                        // existing ones only get their user data updated.
                        if(repairing || newIdentification)
                        {
                          // deleteGenericUser
                          communicationProcess = terminalService.deleteGenericUser(terminalThread.getAntennaTerminals().first(), id, true)
                          // addGenericUser
                          communicationProcess = terminalService.addGenericUser(terminalThread.getAntennaTerminals().first(), id, user, TerminalSorexService.ACTIVATED, true)

                          // Pauses 250 ms between adding the user and adding its device.
                          Thread.sleep(250)

                          // addDevice
                          communicationProcess = terminalService.addDevice(terminalThread.getAntennaTerminals().first(), id, TerminalSorexService.ACTIVATED, user, setupCode, true)
                        }
                        else
                        {
                          // Existing users are only modified, which keeps the device already
                          // registered for them.
                          communicationProcess = terminalService.modifyGenericUser(terminalThread.getAntennaTerminals().first(), id, user, TerminalSorexService.ACTIVATED, true)
                        }
                      }
                    }

                    // Logs the number of identifications now held.
                    ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): json.identifications: " + terminalThread.getIdentifications().size())
                  }


                  ///
                  /// alle uebernommenen Einstellungen speichern, damit sie beim Terminalstart wieder gelesen werden
                  /// -----------------------------------------------------------
                  terminalThread.serialize()

                  // Logged after the whole configuration has been written by serialize().
                  ClockworkTerminalRunner.printToFile("clockworkHardwareV1KeepAlive: serialized!")
                  // Called only after the configuration has been saved, so it acts on the new
                  // configuration.
                  ClockworkTerminalRunner.addEveryMinuteActionToEveryTerminalThread()
                }
                else if(json?.terminalActionList != null)
                {
                  // Commands for Physical Access Units received from Server
                  for(TerminalActionEnum terminalActionEnum in json?.terminalActionList)
                  {
                    // Terminal actions are handled only when the reply carried no configuration,
                    // because this is the else branch of the configuration test. Only the three
                    // open actions are handled; others are ignored.
                    if(terminalActionEnum in [TerminalActionEnum.OPEN_DOOR, TerminalActionEnum.OPEN_ENTRANCE, TerminalActionEnum.OPEN_EXIT])
                    {
                      // manuelles Oeffnen der Tuer
                      Terminal ioTerminal = terminalThread.getFirstIOTerminal()
                      // Both may be null; every call below is null-safe, so a missing terminal
                      // means no relay or antenna setting.
                      Terminal antennaTerminal = terminalThread.getFirstAntennaTerminal()
                      println("\nTerminalActionEnum=${TerminalActionEnum}\nioTerminal=${ioTerminal}\nantennaTerminal=${antennaTerminal}\n")
                      
                      // Overwritten for each matching output definition below.
                      Integer relay = 0

                      // The elvis operator treats 0 as false, so an unlocking time of 0 becomes
                      // 3000, while 5000 stays 5000. The value is in milliseconds, because it is
                      // added to getTime() below.
                      Long unlockingTime = ((long) terminalThread.getGeneral()?.getUnlockingTime()) ?: 3000L

                      // These are the single-entry maps from function to action built in the
                      // IO-definition step.
                      java.util.List outputDefinitions = ioTerminal?.getIo()?.getOutputDefinitions()

                      // The requested action is not compared with the function: any of the three
                      // open requests fires every mapping whose function is OPENDOOR, OPENENTRANCE
                      // or OPENEXIT.
                      outputDefinitions?.each { outputDefinition ->
                        ((Map) outputDefinition)?.each { function, action ->
                        
                          if(function in [IO.OPENDOOR, IO.OPENENTRANCE, IO.OPENEXIT])
                          {
                            // The action value of the mapping is the relay constant to switch.
                            relay = (int) action
                            
                            // Actions that are not relays, such as DISABLEANTENNA1, are only
                            // logged.
                            if(relay in [IO.RELAY1, IO.RELAY2, IO.RELAY3, IO.RELAY4, IO.RELAY1plus2, IO.RELAY1plus2plus3plus4])
                            {
                              // Example: with start T and an unlocking time of 3000, the relay
                              // switches on at T and off at T + 3000.
                              long startTimestamp = new Date().getTime()
                              long endTimestamp = startTimestamp + unlockingTime
                              
                              // Schedules the relay to switch on now for the unlocking time.
                              ioTerminal?.getIo()?.addToSettings(relay, true, unlockingTime, startTimestamp)
                              // Schedules the matching switch-off at the end time, with a duration
                              // of 0.
                              ioTerminal?.getIo()?.addToSettings(relay, false, 0, endTimestamp)
                              
                              // The antenna also gets a setting for the same duration, starting
                              // now.
                              antennaTerminal?.getAntenna()?.addToSettings(false, false, true, unlockingTime, new Date().getTime())
                            }
                            
                            // Logged for every matching mapping, whether or not a relay was
                            // switched.
                            ClockworkTerminalRunner.printToFile("action ACTION_EVERY_MINUTE-" + terminalThread.getTerminalOffset() + " manuelles Oeffnen (OPENDOOR / OPENENTRANCE / OPENEXIT), unlockingTime=" + unlockingTime)
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            catch (Exception e)
            {
              // Any failure while handling the reply ends the handling here; settings already
              // applied earlier in the pass stay in place.
              ClockworkTerminalRunner.printToFile("error at Updating!")
              ClockworkTerminalRunner.printToFile(e.getMessage())
              ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())

              // Marked offline, but the check below can set it online again in the same pass.
              terminalThread.setOnlineMode(false)
              // One-minute wait before the event upload and the next pass.
              Thread.sleep(60 * 1000)           // eine Minute warten
            }

            // Requires the error key to be present and false; a reply without it is treated as a
            // failed keep-alive.
            if(result.get('error') == false && result.get('error') != null)
            {
              // Online mode is the condition of the upload loop below; any failed event upload
              // clears it and ends the batch.
              terminalThread.setOnlineMode(true)

              // Byte offset in the events file of the first line that has not been sent yet.
              Long byteCounter = 0L

              // Holds the offset saved after the last successful upload; without it, reading
              // starts at byte 0.
              File lastReadEvent = new File("/var/lib/clockwork/lastReadByte-" + terminalThread.getTerminalOffset())

              if(lastReadEvent.exists())
              {
                // Each line overwrites the value, so the last line wins; the file is written with
                // a single line further down.
                lastReadEvent.eachLine { oldLine ->
                  byteCounter = ToolsService.stringToLong(oldLine)
                }
              }

              // vorhandene Events auslesen
              File events = new File("/var/lib/clockwork/events-" + terminalThread.getTerminalOffset())
              // Opened again for every event so the file is never held open between pauses.
              RandomAccessFile eventsFile = null
              String line = null

              // Counts successful events only; the loop stops at 1000, and the next pass continues
              // from the saved offset.
              int counter = 0
              // Caps one batch so the keep-alive is sent again after at most 1000 events.
              int maxCounter = 1000

              // Loop, ausstehende Events auslesen und verarbeiten
              while(terminalThread.isOnlineMode() && events.exists() && counter < maxCounter)
              {
                // Logs progress together with the terminal thread's heartbeat counters.
                ClockworkTerminalRunner.printToFile("Batch-events: counter=" + counter + " / byteCounter=" + byteCounter + " / " + terminalThread.getHeartbeatThreadCounter() + " / " + terminalThread.getHeartbeatCommunicationCounter())

                // A 50 ms pause before every event read.
                Thread.sleep(50)

                // Reset per event; decides whether the offset is saved and the counter increased.
                boolean error = false
                try
                {
                  // Opened read-only; if the file disappeared since the loop test, the constructor
                  // throws and the catch marks the terminal offline.
                  eventsFile = new RandomAccessFile(events, "r")

                  // Example: with an offset of 0 and a first line of 19 bytes plus its line end,
                  // readLine returns that line and the pointer moves to 20.
                  eventsFile.seek(byteCounter)
                  line = eventsFile.readLine()
                  // Advanced in memory before sending; if the send fails, the next pass reads the
                  // offset from the file again and sends the same line once more.
                  byteCounter = eventsFile.getFilePointer()

                  // readLine returns null at the end of the file. A null or empty line takes the
                  // else branch below, which deletes the events and offset files.
                  if(line)
                  {
                    // Expected layout: code;timestamp;type;entry.
                    String[] columns = line.split(';')

                    // A line with fewer than 4 columns is not sent, but the error flag stays
                    // false, so it still counts and its offset is saved.
                    if(columns.size() >= 4)
                    {
                      // Example: "ABC;123;1;true" sends code ABC, timestamp 123, type 1 and entry
                      // "1"; any entry text other than "true" sends "0". The pin and input state
                      // are sent empty.
                      params = ['macAddress':macAddress, 'localip':ipAddress, 'terminalOffset':"" + terminalThread.getTerminalOffset(), 'terminal':terminalThread.getGeneral().getAddress(), 'date':"${new Date().format("yyyy-MM-dd_HH:mm:ss.SSS")}", 'code':columns[0], 'timestamp':columns[1],  'type':columns[2], 'entry':(columns[3] == 'true' ? '1' : '0'), 'pin':'', 'inputState':'']

                      // Each event is sent as its own GET request to the batch endpoint.
                      result = ToolsService.restGet(hostname, '/clockworkHardwareV1Batch', params)

                      // Success needs both no error and a body that is exactly "OK"; any other
                      // body counts as failure.
                      if(result.get('error') == true || result?.get('contentAsString') != 'OK')
                      {
                        // Clearing online mode ends the batch loop after this event.
                        terminalThread.setOnlineMode(false)

                        // Keeps the offset file unchanged, so this line is sent again on a later
                        // pass.
                        error = true

                        // Logged before the response properties so the failure can be located in
                        // the log.
                        ClockworkTerminalRunner.printToFile("SendEventViaBatchMode.run(): ERROR!!!!")

                        // Dumps every property of the HTTP response, one log line each.
                        if(result.get('response'))
                        {
                          for(prop in result.get('response').getProperties())
                          {
                            // Each property is written as its own log line.
                            ClockworkTerminalRunner.printToFile("" + prop)
                          }
                        }
                      }
                      else
                      {
                        // Lets the success path below save the offset and copy the line.
                        error = false
                      }
                    }
                  }
                }
                catch (Exception e)
                {
                  // Covers read errors and request exceptions alike.
                  ClockworkTerminalRunner.printToFile(e.getMessage())
                  ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())

                  // Offline ends the batch loop after this event.
                  terminalThread.setOnlineMode(false)
                  // Prevents the offset from being saved for this line.
                  error = true
                  // One-minute wait before the loop test ends the batch.
                  Thread.sleep(60 * 1000)           // eine Minute warten
                }
                finally
                {
                  try
                  {
                    // Closes the reader opened for this event; failures while closing are caught
                    // separately so they cannot end the pass.
                    eventsFile.close()
                  }
                  catch (Exception e)
                  {
                    // Printed to standard error, not to the log file.
                    e.printStackTrace()
                    // One-minute wait after a failed close before the next event.
                    Thread.sleep(60 * 1000)         // eine Minute warten
                  }
                }

                // Only successful events, or lines too short to send, reach the bookkeeping below.
                if ( ! error)
                {
                  // Counts toward the limit of 1000 and makes the end-of-batch test below skip the
                  // long sleep.
                  counter++

                  if(line)
                  {
                    // Appends the sent line to the per-terminal backup file before the new offset
                    // is saved.
                    new File("/var/lib/clockwork/eventsBackup-" + terminalThread.getTerminalOffset()).withWriterAppend
                    {
                      // One event per line in the backup, exactly as read.
                      out -> out.writeLine(line)
                    }
                  }

                  if(line)
                  {
                    // Overwrites the offset file with the single new offset, so a restart
                    // continues after this line.
                    new File("/var/lib/clockwork/lastReadByte-" + terminalThread.getTerminalOffset()).withWriter
                    {
                      // The offset is written as decimal text, which stringToLong reads back
                      // above.
                      out -> out.writeLine("$byteCounter")
                    }
                  }
                  else
                  {
                    // At the end of the file the events file is deleted, which also ends the loop
                    // through its exists() test.
                    if(events.exists())
                    {
                      // Deletes the same events file that the loop reads.
                      new File("/var/lib/clockwork/events-" + terminalThread.getTerminalOffset()).delete()
                    }
                    // Deleted together with the events file so the next events file is read from
                    // byte 0.
                    new File("/var/lib/clockwork/lastReadByte-" + terminalThread.getTerminalOffset()).delete()
                  }
                }
              }

              // keine ausstehenden Events => bis zum naechsten Keep-Alive schlafen
              if(counter == 0)
              {
                // Reached when no event was sent in this pass: no events file, a first send that
                // failed, or a file that was empty. After a batch with events, the next keep-alive
                // follows without this sleep.
                Thread.sleep(ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
              }
            }
            else
            {
              // The keep-alive failed or returned no error flag, so no events are sent in this
              // pass.
              terminalThread.setOnlineMode(false)
              // One-minute wait before the next keep-alive attempt.
              Thread.sleep(60 * 1000)           // eine Minute warten
            }
          }
          else
          {
            // No network address was found. This branch has no pause, so the next pass starts
            // right away.
            terminalThread.setOnlineMode(false)
          }
        }
        else
        {
          // No hostname is configured; this branch also has no pause before the next pass.
          terminalThread.setOnlineMode(false)
        }
      }
      catch (Exception e)
      {
        // Only the message and the stack-trace array are logged, not the exception type.
        ClockworkTerminalRunner.printToFile(e.getMessage())
        ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())

        // Every uncaught failure of a pass leaves the terminal offline until a later keep-alive
        // succeeds.
        terminalThread.setOnlineMode(false)
        // One-minute wait so that a failure that keeps repeating does not repeat at full speed.
        Thread.sleep(60 * 1000)           // eine Minute warten
      }
    }
  }
}
