/*
 * Serves one socket connection from a terminal peer on its own thread. run() gathers incoming
 * bytes into a buffer until a frame ending in an ETX byte (3) arrives, strips the STX (2) and ETX
 * framing, and dispatches on a two-character command code. Each command either answers a query
 * (version, current time, next stored event) or decodes hex fields at fixed positions and passes
 * them to the domain services, always together with the TerminalThread given at construction. A
 * frame handled without an exception gets one reply (ACK, NAK or a data string) wrapped in three
 * STX and three ETX bytes, and the buffer is then emptied. The loop ends after a long stretch with
 * no incoming bytes or on an exception, and the finally block closes the streams and the socket.
 */
package at.clockwork.thread

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.domain.DaySchedulerDoor2Detail
import at.clockwork.domain.DaySchedulerPerson2Detail
import at.clockwork.domain.WeekSchedulerPersonItem
import at.clockwork.domain.service.AntennaService
import at.clockwork.domain.service.CalendarService
import at.clockwork.domain.service.DaySchedulerDoorService
import at.clockwork.domain.service.DaySchedulerPersonService
import at.clockwork.domain.service.FunctionService
import at.clockwork.domain.service.GeneralService
import at.clockwork.domain.service.IdentificationService
import at.clockwork.domain.service.WeekSchedulerDoorService
import at.clockwork.domain.service.WeekSchedulerPersonService
import at.clockwork.transfer.gwtTransfer.client.enumeration.AntennaModelEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxPersonAccessScheduleEnum
import at.clockwork.utility.Command
import at.clockwork.utility.ToolsService

/**
 * Extends Thread, so each connection runs its request/reply loop apart from the TerminalThread
 * that created it; the loop runs in run() once the thread is started.
 */
class CommunicationHandling extends Thread
{
  // Owner of this connection. It supplies the terminal offset used in the thread name and in the
  // per-terminal file names, and it is the first argument of every service save below.
  private TerminalThread terminalThread
  private Socket socket
  // Opened only inside run(). Both stay null if run() fails before getting them, which is why the
  // finally block checks for null before closing.
  private InputStream inputStream = null
  private OutputStream outputStream = null

  // Only stores the references and logs, with no I/O until run(). Putting the terminal offset in
  // the thread name tells apart the threads of different terminals.
  public CommunicationHandling(TerminalThread terminalThread, Socket socket)
  {
    setName("Thread-CommunicationHandling-" + terminalThread.getTerminalOffset())
    this.terminalThread = terminalThread
    this.socket = socket
    ClockworkTerminalRunner.printToFile("CommunicationHandling(" + terminalThread + ", " + socket + ")")
  }

  @Override
  public void run()
  {
    try
    {
      // The streams are fetched here rather than in the constructor, so an IOException lands in
      // the catch blocks below and the finally block still closes the socket.
      this.inputStream = socket.getInputStream()
      this.outputStream = socket.getOutputStream()

      // input collects bytes until a full frame is present. previousInput is only a scratch copy
      // used while growing it, and output holds the reply for the current frame.
      int availableBytes = 0
      byte[] input = new byte[0]
      byte[] previousInput = new byte[0]
      String output = null
      String strInput
      boolean isCommunicationWithAddress = false
      String command
      // Counts loop passes since bytes last arrived, and any received bytes reset it to 0. An idle
      // pass sleeps at least 10 ms, so 30000 idle passes in a row end the connection after roughly
      // five minutes or more of silence.
      int counterToLeaveLoop = 0

      while (++counterToLeaveLoop <= 30000)
      {
        // available() avoids blocking on read. When nothing is waiting, the else branch sleeps
        // instead and the idle counter keeps growing.
        if ((availableBytes = this.inputStream.available())>0)
        {
          counterToLeaveLoop = 0
          byte[] readBuffer = new byte[availableBytes]
          // Fills a buffer sized to the byte count that available() reported.
          this.inputStream.read(readBuffer)

          // Grows input by concatenation: the current buffer is copied aside, an array of the
          // combined length is allocated, and the old bytes are placed first with the new ones
          // after them. For example, 3 held bytes plus 4 new ones give a 7-byte buffer with the
          // new bytes at indexes 3 to 6.
          previousInput = new byte[input.length]
          System.arraycopy(input, 0, previousInput, 0, input.length)

          input = new byte[(input.length + availableBytes)]
          System.arraycopy(previousInput, 0, input, 0, previousInput.length)
          System.arraycopy(readBuffer, 0, input, previousInput.length, availableBytes)

          // A frame is processed only once at least 5 bytes are buffered and the last one is ETX.
          // Until then the bytes stay buffered and the loop waits for more, which joins up a frame
          // split across several reads.
          if (input.size() >= 5 && input[input.size()-1]==3)
          {
            // END
            boolean error = false

            // remove ETX-Chars at first
            while (input.size() > 0 && input[0]==3)
            {
              // Leading ETX bytes are dropped one at a time. A buffer made only of ETX bytes ends
              // up empty and is then rejected by the STX check.
              if (input.size()>1)
              {
                input = input[1..(input.size()-1)]
              }
              else
              {
                input = new byte[0]
              }
            }

            // also check if STX-Bytes exits
            if (error != true)
            {
              // Once the leading ETX bytes are gone, the frame must start with STX. An empty
              // buffer or any other first byte marks an error, which produces a NAK reply.
              if (input.size()==0 || input[0]!=2)
              {
                error = true
              }
              else
              {
                //remove STX-Chars
                while (input.size() > 0 && input[0]==2)
                {
                  // Every consecutive STX byte is stripped, so a frame opened by one STX byte or
                  // by several is accepted alike.
                  if (input.size()>1)
                  {
                    input = input[1..(input.size()-1)]
                  }
                  else
                  {
                    input = new byte[0]
                  }
                }
              }
            }

            if (error != true)
            {
              // The payload must still end in ETX. All trailing ETX bytes are then removed,
              // leaving only the text between the framing bytes.
              if (input.size()==0 || input[input.size()-1] != 3)
              {
                error = true
              }
              else
              {
                //remove ETX-Chars
                while (input.size() > 0 && input[input.size()-1]==3)
                {
                  if (input.size()>1)
                  {
                    input = input[0..(input.size()-2)]
                  }
                  else
                  {
                    input = new byte[0]
                  }
                }
              }
            }

            // Reset so that a reply from the previous frame is never sent for this one.
            output = null

            if (error != true)
            {
              // Default reply for a well-formed frame; only the commands that return data replace
              // it.
              output = "ACK"

              // Decoded with the platform default charset. Every field offset below is a character
              // position in this decoded string.
              strInput = new String(input)
              ClockworkTerminalRunner.printToFile("CommunicationHandling-Input: " + strInput)

              isCommunicationWithAddress = false

              // A leading Z in either case marks an addressed message, and the command code then
              // sits at positions 1-2 instead of 0-1. The data fields of every command are read at
              // the same fixed positions in both cases.
              if ("Z".equalsIgnoreCase(strInput[0..0]))
              {
                command = strInput[1..2]
                isCommunicationWithAddress = true
              }
              else
              {
                command = strInput[0..1]
              }

              // The code is compared as a string, so hex codes such as F1 or 5A match literally.
              switch (command)
              {
                case "51":
                  ClockworkTerminalRunner.printToFile("CommunicationHandling.run(): initialize ...")
                  // Re-initialises the owning terminal thread; the reply stays ACK.
                  terminalThread.init()
                  break

                case "02":
                  // Replies with the runner's version string instead of ACK.
                  output = ClockworkTerminalRunner.getVersion()
                  break

                // F1, 50 and 12 are recognised but do nothing besides replying ACK (50 also logs),
                // which keeps them out of the unknown-command log.
                case "F1":
                  break

                case "50":
                  ClockworkTerminalRunner.printToFile("CommunicationHandling.run(): command=50 -> not used")
                  break

                case "04":  // get date
                  // Current local time as 17 digits, down to milliseconds.
                  output = new Date().format("yyyyMMddHHmmssSSS")
                  break

                case "05":  // set date
                  if (strInput.size()>=10)
                  {
                    // Year is read at 6-9, month at 10-11, day at 12-13, hour at 14-15 and minute
                    // at 16-17, each through stringToInteger. The deprecated Date constructor
                    // counts years from 1900 and months from 0, hence the -1900 and -1, and
                    // seconds stay 0.
                    Date date = new Date(ToolsService.stringToInteger(strInput[6..9])-1900, ToolsService.stringToInteger(strInput[10..11])-1, ToolsService.stringToInteger(strInput[12..13]), ToolsService.stringToInteger(strInput[14..15]), ToolsService.stringToInteger(strInput[16..17]))
                    ClockworkTerminalRunner.setDate(date)
                  }
                  break

                case "12":
                  break

                case "F2":  // reboot
                  ClockworkTerminalRunner.printToFile("REBOOT VIA TerminalCommand!")
                  // Runs the reboot command through Command, then goes on to the ACK reply like
                  // the other cases.
                  new Command("reboot").execute()
                  break

                case "31":  // get new events
                  // Hands out stored events one per request. 96 stays the reply whenever no event
                  // line with at least four columns was read.
                  output = "96"
                  Long lastByteCounter = 0L
                  Long byteCounter = 0L
                  // The lastReadByte file holds the byte offset in the events file up to which
                  // events were already handed out. eachLine leaves the value of its last line,
                  // and a missing file means reading starts at offset 0.
                  File lastReadEvent = new File("/var/lib/clockwork/lastReadByte-" + terminalThread.getTerminalOffset())
                  if (lastReadEvent.exists())
                  {
                    lastReadEvent.eachLine
                    { line ->
                      lastByteCounter = ToolsService.stringToLong(line)
                    }
                  }

                  String line
                  File events = new File("/var/lib/clockwork/events-" + terminalThread.getTerminalOffset())
                  RandomAccessFile file = null
                  if (events.exists())
                  {
                    try
                    {
                      // Opens the file read-only, jumps to the stored offset and reads exactly one
                      // line. The file pointer after that read becomes the new offset to store if
                      // a line was found.
                      file = new RandomAccessFile(events, "r")
                      file.seek(lastByteCounter)

                      line = file.readLine()
                      byteCounter = file.getFilePointer()

                      if (line)
                      {
                        // Event lines are separated by semicolons: column 0 is copied as text,
                        // column 1 is read as epoch milliseconds, column 2 as a number sent in
                        // hex, and column 3 as the text true or anything else.
                        String[] columns = line.split(";")
                        if (columns.size() >= 4)
                        {
                          // Reply layout: 00, twenty zeros, column 0 padded on the right with
                          // zeros and cut to 20 characters, the column 1 time as yyyyMMddHHmmss,
                          // column 2 as uppercase hex with at least two digits, and 1 or 0 for
                          // column 3. For example, column 0 1234 becomes 12340000000000000000,
                          // column 2 value 10 becomes 0A, and true gives a final 1. A column 2
                          // value above 255 gives three or more hex digits.
                          output = "00" + "00000000000000000000"[0..19] + (columns[0] + "00000000000000000000")[0..19] + new Date(ToolsService.stringToLong(columns[1])).format("yyyyMMddHHmmss") + String.format("%02X", ToolsService.stringToLong(columns[2])) + (columns[3]=="true"?"1":"0")
                          // Each event line that was turned into a reply is also appended to the
                          // per-terminal eventsBackup file.
                          new File("/var/lib/clockwork/eventsBackup-" + terminalThread.getTerminalOffset()).withWriterAppend { out ->
                            out.writeLine line
                          }
                        }
                      }
                    }
                    catch (Exception e)
                    {
                      // A failure is only logged. If it happens before a line is read, line stays
                      // null and the branch below treats this as the end of the events.
                      ClockworkTerminalRunner.printToFile(e.getMessage())
                      ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
                    }
                    finally
                    {
                      try
                      {
                        file.close()
                      }
                      catch (Exception e2)
                      {
                        e2.printStackTrace()
                      }
                    }
                  }
                  // The offset moves forward only after a line was read, so the next 31 request
                  // returns the following line. A line with fewer than four columns still moves
                  // the offset but is answered with 96.
                  if (line)
                  {
                    new File("/var/lib/clockwork/lastReadByte-" + terminalThread.getTerminalOffset()).withWriter { out ->
                      out.writeLine byteCounter.toString()
                    }
                  }
                  else
                  {
                    // With no more lines, the events file and the offset file are both deleted, so
                    // a later events file is read from offset 0 again.
                    if (events.exists())
                    {
                      new File("/var/lib/clockwork/events-" + terminalThread.getTerminalOffset()).delete()
                    }
                    new File("/var/lib/clockwork/lastReadByte-" + terminalThread.getTerminalOffset()).delete()
                  }
                  break

                case "52":  // data: identification
                  // Identification record: positions 6-25 hold a 20-character code, 26-27 and
                  // 28-29 two hex flag values, 30-31 the hex week scheduler person id, and 32-51
                  // the pincode.
                  String code = strInput[6..25]
                  // codeKlien keeps the untrimmed 20-character code for the second record below;
                  // only code loses its leading zeros.
                  String codeKlien = code
                  String pincode = strInput[32..51]
                  int flags1 = ToolsService.hexToDecimal(strInput[26..27])
                  int flags2 = ToolsService.hexToDecimal(strInput[28..29])
                  int weekSchedulerPersonId = ToolsService.hexToDecimal(strInput[30..31])

                  // For example, 00000000000000012345 is saved as 12345.
                  code = ToolsService.trimLeadingString(code, '0')

                  WeekSchedulerPersonItem item = new WeekSchedulerPersonItem()
                  item.setWeekSchedulerPersonId(weekSchedulerPersonId)
                  // The record carries one week scheduler item with the decoded id, while entered
                  // and lastIdentification start as null and 0.
                  IdentificationService.save(
                      terminalThread,
                      [code: code, pincode: pincode, flags1: flags1, flags2: flags2, weekSchedulerPersonList:[item], entered: null, lastIdentification: 0L],
                      true)

                  // When the code's last two characters (indexes 18 and 19) are 01, a second
                  // identification with the same pincode, flags and schedule is saved under the
                  // code ending in 04 instead. Unlike the first record, it keeps its leading
                  // zeros: for example, 00000000000000012301 is also stored as
                  // 00000000000000012304.
                  if (codeKlien.size()==20 && codeKlien.substring(18, 19+1)=="01")
                  {
                    codeKlien = codeKlien.substring(0, 18) + "04"

                    WeekSchedulerPersonItem item2 = new WeekSchedulerPersonItem()
                    item2.setWeekSchedulerPersonId(weekSchedulerPersonId)
                    IdentificationService.save(
                        terminalThread,
                        [code: codeKlien, pincode: pincode, flags1: flags1, flags2: flags2, weekSchedulerPersonList:[item2], entered: null, lastIdentification: 0L],
                        true)

                  }
                  break

                case "55":  // data: daySchedulerPersonDetails
                  // Person day scheduler: the id sits at 166-167, followed by ten time windows 16
                  // characters apart starting at position 6. Window k has its start hour and
                  // minute at 6+16(k-1) and 8+16(k-1), and its end hour and minute four characters
                  // later, each as two hex digits.
                  int id = ToolsService.hexToDecimal(strInput[166..167])
                  // Times become minutes since midnight: hex 08 and 1E give 8*60+30 = 510.
                  int from1 = ToolsService.hexToDecimal(strInput[6..7  ])          * 60 + ToolsService.hexToDecimal(strInput[8..9])
                  int to1= ToolsService.hexToDecimal(strInput[10..11])         * 60 + ToolsService.hexToDecimal(strInput[12..13])
                  int from2 = ToolsService.hexToDecimal(strInput[22..23])          * 60 + ToolsService.hexToDecimal(strInput[24..25])
                  int to2= ToolsService.hexToDecimal(strInput[26..27])         * 60 + ToolsService.hexToDecimal(strInput[28..29])
                  int from3 = ToolsService.hexToDecimal(strInput[38..39])          * 60 + ToolsService.hexToDecimal(strInput[40..41])
                  int to3= ToolsService.hexToDecimal(strInput[42..43])         * 60 + ToolsService.hexToDecimal(strInput[44..45])
                  int from4 = ToolsService.hexToDecimal(strInput[54..55])          * 60 + ToolsService.hexToDecimal(strInput[56..57])
                  int to4= ToolsService.hexToDecimal(strInput[58..59])         * 60 + ToolsService.hexToDecimal(strInput[60..61])
                  int from5 = ToolsService.hexToDecimal(strInput[70..71])          * 60 + ToolsService.hexToDecimal(strInput[72..73])
                  int to5= ToolsService.hexToDecimal(strInput[74..75])         * 60 + ToolsService.hexToDecimal(strInput[76..77])
                  int from6 = ToolsService.hexToDecimal(strInput[86..87])          * 60 + ToolsService.hexToDecimal(strInput[88..89])
                  int to6= ToolsService.hexToDecimal(strInput[90..91])         * 60 + ToolsService.hexToDecimal(strInput[92..93])
                  int from7 = ToolsService.hexToDecimal(strInput[102..103])        * 60 + ToolsService.hexToDecimal(strInput[104..105])
                  int to7= ToolsService.hexToDecimal(strInput[106..107])       * 60 + ToolsService.hexToDecimal(strInput[108..109])
                  int from8 = ToolsService.hexToDecimal(strInput[118..119])        * 60 + ToolsService.hexToDecimal(strInput[120..121])
                  int to8= ToolsService.hexToDecimal(strInput[122..123])       * 60 + ToolsService.hexToDecimal(strInput[124..125])
                  int from9 = ToolsService.hexToDecimal(strInput[134..135])        * 60 + ToolsService.hexToDecimal(strInput[136..137])
                  int to9= ToolsService.hexToDecimal(strInput[138..139])       * 60 + ToolsService.hexToDecimal(strInput[140..141])
                  int from10 = ToolsService.hexToDecimal(strInput[150..151])       * 60 + ToolsService.hexToDecimal(strInput[152..153])
                  int to10= ToolsService.hexToDecimal(strInput[154..155])      * 60 + ToolsService.hexToDecimal(strInput[156..157])

                  ArrayList<DaySchedulerPerson2Detail> daySchedulerPerson2Details = new ArrayList<DaySchedulerPerson2Detail>()

                  // A window whose start equals its end, such as an all-zero slot, is treated as
                  // unused and skipped, so the list holds zero to ten windows in slot order.
                  if (from1!=to1)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail1 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail1.setStart(from1)
                    daySchedulerPerson2Detail1.setEnd(to1)
                    // Person windows are saved as allowing both entry and exit.
                    daySchedulerPerson2Detail1.setEntry(true)
                    daySchedulerPerson2Detail1.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail1)
                  }
                  if (from2!=to2)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail2 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail2.setStart(from2)
                    daySchedulerPerson2Detail2.setEnd(to2)
                    daySchedulerPerson2Detail2.setEntry(true)
                    daySchedulerPerson2Detail2.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail2)
                  }
                  if (from3!=to3)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail3 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail3.setStart(from3)
                    daySchedulerPerson2Detail3.setEnd(to3)
                    daySchedulerPerson2Detail3.setEntry(true)
                    daySchedulerPerson2Detail3.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail3)
                  }
                  if (from4!=to4)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail4 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail4.setStart(from4)
                    daySchedulerPerson2Detail4.setEnd(to4)
                    daySchedulerPerson2Detail4.setEntry(true)
                    daySchedulerPerson2Detail4.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail4)
                  }
                  if (from5!=to5)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail5 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail5.setStart(from5)
                    daySchedulerPerson2Detail5.setEnd(to5)
                    daySchedulerPerson2Detail5.setEntry(true)
                    daySchedulerPerson2Detail5.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail5)
                  }
                  if (from6!=to6)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail6 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail6.setStart(from6)
                    daySchedulerPerson2Detail6.setEnd(to6)
                    daySchedulerPerson2Detail6.setEntry(true)
                    daySchedulerPerson2Detail6.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail6)
                  }
                  if (from7!=to7)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail7 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail7.setStart(from7)
                    daySchedulerPerson2Detail7.setEnd(to7)
                    daySchedulerPerson2Detail7.setEntry(true)
                    daySchedulerPerson2Detail7.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail7)
                  }
                  if (from8!=to8)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail8 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail8.setStart(from8)
                    daySchedulerPerson2Detail8.setEnd(to8)
                    daySchedulerPerson2Detail8.setEntry(true)
                    daySchedulerPerson2Detail8.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail8)
                  }
                  if (from9!=to9)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail9 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail9.setStart(from9)
                    daySchedulerPerson2Detail9.setEnd(to9)
                    daySchedulerPerson2Detail9.setEntry(true)
                    daySchedulerPerson2Detail9.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail9)
                  }
                  if (from10!=to10)
                  {
                    DaySchedulerPerson2Detail daySchedulerPerson2Detail10 = new DaySchedulerPerson2Detail()
                    daySchedulerPerson2Detail10.setStart(from10)
                    daySchedulerPerson2Detail10.setEnd(to10)
                    daySchedulerPerson2Detail10.setEntry(true)
                    daySchedulerPerson2Detail10.setExit(true)
                    daySchedulerPerson2Details.add(daySchedulerPerson2Detail10)
                  }

                  // One save per frame, made with the decoded id and the window list even when
                  // that list is empty.
                  DaySchedulerPersonService.save(terminalThread, [id: id, daySchedulerPerson2Details: daySchedulerPerson2Details])
                  break

                case "56":  // data: weekSchedulerPerson
                  // Person week scheduler: the id sits at 70-71, the seven weekday ids at 6-19 and
                  // the 25 special-day ids at 20-69, two hex digits each. The n-th of these 32
                  // ids, counting from 0, starts at position 6+2n.
                  int id = ToolsService.hexToDecimal(strInput[70..71])

                  int mondayId = ToolsService.hexToDecimal(strInput[6..7])
                  int tuesdayId = ToolsService.hexToDecimal(strInput[8..9])
                  int wednesdayId = ToolsService.hexToDecimal(strInput[10..11])
                  int thursdayId = ToolsService.hexToDecimal(strInput[12..13])
                  int fridayId = ToolsService.hexToDecimal(strInput[14..15])
                  int saturdayId = ToolsService.hexToDecimal(strInput[16..17])
                  int sundayId = ToolsService.hexToDecimal(strInput[18..19])
                  int specialDay1Id = ToolsService.hexToDecimal(strInput[20..21])
                  int specialDay2Id = ToolsService.hexToDecimal(strInput[22..23])
                  int specialDay3Id = ToolsService.hexToDecimal(strInput[24..25])
                  int specialDay4Id = ToolsService.hexToDecimal(strInput[26..27])
                  int specialDay5Id = ToolsService.hexToDecimal(strInput[28..29])
                  int specialDay6Id = ToolsService.hexToDecimal(strInput[30..31])
                  int specialDay7Id = ToolsService.hexToDecimal(strInput[32..33])
                  int specialDay8Id = ToolsService.hexToDecimal(strInput[34..35])
                  int specialDay9Id = ToolsService.hexToDecimal(strInput[36..37])
                  int specialDay10Id = ToolsService.hexToDecimal(strInput[38..39])
                  int specialDay11Id = ToolsService.hexToDecimal(strInput[40..41])
                  int specialDay12Id = ToolsService.hexToDecimal(strInput[42..43])
                  int specialDay13Id = ToolsService.hexToDecimal(strInput[44..45])
                  int specialDay14Id = ToolsService.hexToDecimal(strInput[46..47])
                  int specialDay15Id = ToolsService.hexToDecimal(strInput[48..49])
                  int specialDay16Id = ToolsService.hexToDecimal(strInput[50..51])
                  int specialDay17Id = ToolsService.hexToDecimal(strInput[52..53])
                  int specialDay18Id = ToolsService.hexToDecimal(strInput[54..55])
                  int specialDay19Id = ToolsService.hexToDecimal(strInput[56..57])
                  int specialDay20Id = ToolsService.hexToDecimal(strInput[58..59])
                  int specialDay21Id = ToolsService.hexToDecimal(strInput[60..61])
                  int specialDay22Id = ToolsService.hexToDecimal(strInput[62..63])
                  int specialDay23Id = ToolsService.hexToDecimal(strInput[64..65])
                  int specialDay24Id = ToolsService.hexToDecimal(strInput[66..67])
                  int specialDay25Id = ToolsService.hexToDecimal(strInput[68..69])

                  // Schedules received through this command are always stored with the INDIVIDUAL
                  // access schedule type.
                  WeekSchedulerPersonService.save(
                      terminalThread,
                      [
                          id: id,
                          chiploxPersonAccessScheduleEnum: ChiploxPersonAccessScheduleEnum.INDIVIDUAL,
                          mondayId: mondayId,
                          tuesdayId: tuesdayId,
                          wednesdayId: wednesdayId,
                          thursdayId: thursdayId,
                          fridayId: fridayId,
                          saturdayId: saturdayId,
                          sundayId: sundayId,
                          specialDay1Id: specialDay1Id,
                          specialDay2Id: specialDay2Id,
                          specialDay3Id: specialDay3Id,
                          specialDay4Id: specialDay4Id,
                          specialDay5Id: specialDay5Id,
                          specialDay6Id: specialDay6Id,
                          specialDay7Id: specialDay7Id,
                          specialDay8Id: specialDay8Id,
                          specialDay9Id: specialDay9Id,
                          specialDay10Id: specialDay10Id,
                          specialDay11Id: specialDay11Id,
                          specialDay12Id: specialDay12Id,
                          specialDay13Id: specialDay13Id,
                          specialDay14Id: specialDay14Id,
                          specialDay15Id: specialDay15Id,
                          specialDay16Id: specialDay16Id,
                          specialDay17Id: specialDay17Id,
                          specialDay18Id: specialDay18Id,
                          specialDay19Id: specialDay19Id,
                          specialDay20Id: specialDay20Id,
                          specialDay21Id: specialDay21Id,
                          specialDay22Id: specialDay22Id,
                          specialDay23Id: specialDay23Id,
                          specialDay24Id: specialDay24Id,
                          specialDay25Id: specialDay25Id
                      ]
                  )
                  break

                case "57":  // data: daySchedulerDoorDetails
                  // Same layout and minute conversion as command 55, but door windows carry no
                  // entry or exit flags.
                  int id = ToolsService.hexToDecimal(strInput[166..167])

                  int from1 = ToolsService.hexToDecimal(strInput[6..7  ]) * 60 + ToolsService.hexToDecimal(strInput[8..9])
                  int to1= ToolsService.hexToDecimal(strInput[10..11]) * 60 + ToolsService.hexToDecimal(strInput[12..13])
                  int from2 = ToolsService.hexToDecimal(strInput[22..23]) * 60 + ToolsService.hexToDecimal(strInput[24..25])
                  int to2= ToolsService.hexToDecimal(strInput[26..27]) * 60 + ToolsService.hexToDecimal(strInput[28..29])
                  int from3 = ToolsService.hexToDecimal(strInput[38..39]) * 60 + ToolsService.hexToDecimal(strInput[40..41])
                  int to3= ToolsService.hexToDecimal(strInput[42..43]) * 60 + ToolsService.hexToDecimal(strInput[44..45])
                  int from4 = ToolsService.hexToDecimal(strInput[54..55]) * 60 + ToolsService.hexToDecimal(strInput[56..57])
                  int to4= ToolsService.hexToDecimal(strInput[58..59]) * 60 + ToolsService.hexToDecimal(strInput[60..61])
                  int from5 = ToolsService.hexToDecimal(strInput[70..71]) * 60 + ToolsService.hexToDecimal(strInput[72..73])
                  int to5= ToolsService.hexToDecimal(strInput[74..75]) * 60 + ToolsService.hexToDecimal(strInput[76..77])
                  int from6 = ToolsService.hexToDecimal(strInput[86..87]) * 60 + ToolsService.hexToDecimal(strInput[88..89])
                  int to6= ToolsService.hexToDecimal(strInput[90..91]) * 60 + ToolsService.hexToDecimal(strInput[92..93])
                  int from7 = ToolsService.hexToDecimal(strInput[102..103]) * 60 + ToolsService.hexToDecimal(strInput[104..105])
                  int to7= ToolsService.hexToDecimal(strInput[106..107]) * 60 + ToolsService.hexToDecimal(strInput[108..109])
                  int from8 = ToolsService.hexToDecimal(strInput[118..119]) * 60 + ToolsService.hexToDecimal(strInput[120..121])
                  int to8= ToolsService.hexToDecimal(strInput[122..123]) * 60 + ToolsService.hexToDecimal(strInput[124..125])
                  int from9 = ToolsService.hexToDecimal(strInput[134..135]) * 60 + ToolsService.hexToDecimal(strInput[136..137])
                  int to9= ToolsService.hexToDecimal(strInput[138..139]) * 60 + ToolsService.hexToDecimal(strInput[140..141])
                  int from10 = ToolsService.hexToDecimal(strInput[150..151]) * 60 + ToolsService.hexToDecimal(strInput[152..153])
                  int to10= ToolsService.hexToDecimal(strInput[154..155]) * 60 + ToolsService.hexToDecimal(strInput[156..157])

                  ArrayList<DaySchedulerDoor2Detail> daySchedulerDoor2Details = new ArrayList<DaySchedulerDoor2Detail>()

                  // As for persons, a window whose start equals its end is skipped.
                  if (from1!=to1)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail1 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail1.setStart(from1)
                    daySchedulerDoor2Detail1.setEnd(to1)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail1)
                  }
                  if (from2!=to2)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail2 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail2.setStart(from2)
                    daySchedulerDoor2Detail2.setEnd(to2)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail2)
                  }
                  if (from3!=to3)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail3 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail3.setStart(from3)
                    daySchedulerDoor2Detail3.setEnd(to3)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail3)
                  }
                  if (from4!=to4)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail4 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail4.setStart(from4)
                    daySchedulerDoor2Detail4.setEnd(to4)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail4)
                  }
                  if (from5!=to5)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail5 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail5.setStart(from5)
                    daySchedulerDoor2Detail5.setEnd(to5)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail5)
                  }
                  if (from6!=to6)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail6 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail6.setStart(from6)
                    daySchedulerDoor2Detail6.setEnd(to6)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail6)
                  }
                  if (from7!=to7)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail7 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail7.setStart(from7)
                    daySchedulerDoor2Detail7.setEnd(to7)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail7)
                  }
                  if (from8!=to8)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail8 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail8.setStart(from8)
                    daySchedulerDoor2Detail8.setEnd(to8)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail8)
                  }
                  if (from9!=to9)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail9 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail9.setStart(from9)
                    daySchedulerDoor2Detail9.setEnd(to9)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail9)
                  }
                  if (from10!=to10)
                  {
                    DaySchedulerDoor2Detail daySchedulerDoor2Detail10 = new DaySchedulerDoor2Detail()
                    daySchedulerDoor2Detail10.setStart(from10)
                    daySchedulerDoor2Detail10.setEnd(to10)
                    daySchedulerDoor2Details.add(daySchedulerDoor2Detail10)
                  }

                  // Saved once per frame, with a possibly empty window list, like the person
                  // variant.
                  DaySchedulerDoorService.save(terminalThread, [id: id, daySchedulerDoor2Details: daySchedulerDoor2Details])
                  break

                case "58":  // data: weekScheduler door
                  // Same field layout as command 56, but the id at 70-71 is read last and no
                  // access schedule type is passed.
                  int mondayId = ToolsService.hexToDecimal(strInput[6..7])
                  int tuesdayId = ToolsService.hexToDecimal(strInput[8..9])
                  int wednesdayId = ToolsService.hexToDecimal(strInput[10..11])
                  int thursdayId = ToolsService.hexToDecimal(strInput[12..13])
                  int fridayId = ToolsService.hexToDecimal(strInput[14..15])
                  int saturdayId = ToolsService.hexToDecimal(strInput[16..17])
                  int sundayId = ToolsService.hexToDecimal(strInput[18..19])
                  int specialDay1Id = ToolsService.hexToDecimal(strInput[20..21])
                  int specialDay2Id = ToolsService.hexToDecimal(strInput[22..23])
                  int specialDay3Id = ToolsService.hexToDecimal(strInput[24..25])
                  int specialDay4Id = ToolsService.hexToDecimal(strInput[26..27])
                  int specialDay5Id = ToolsService.hexToDecimal(strInput[28..29])
                  int specialDay6Id = ToolsService.hexToDecimal(strInput[30..31])
                  int specialDay7Id = ToolsService.hexToDecimal(strInput[32..33])
                  int specialDay8Id = ToolsService.hexToDecimal(strInput[34..35])
                  int specialDay9Id = ToolsService.hexToDecimal(strInput[36..37])
                  int specialDay10Id = ToolsService.hexToDecimal(strInput[38..39])
                  int specialDay11Id = ToolsService.hexToDecimal(strInput[40..41])
                  int specialDay12Id = ToolsService.hexToDecimal(strInput[42..43])
                  int specialDay13Id = ToolsService.hexToDecimal(strInput[44..45])
                  int specialDay14Id = ToolsService.hexToDecimal(strInput[46..47])
                  int specialDay15Id = ToolsService.hexToDecimal(strInput[48..49])
                  int specialDay16Id = ToolsService.hexToDecimal(strInput[50..51])
                  int specialDay17Id = ToolsService.hexToDecimal(strInput[52..53])
                  int specialDay18Id = ToolsService.hexToDecimal(strInput[54..55])
                  int specialDay19Id = ToolsService.hexToDecimal(strInput[56..57])
                  int specialDay20Id = ToolsService.hexToDecimal(strInput[58..59])
                  int specialDay21Id = ToolsService.hexToDecimal(strInput[60..61])
                  int specialDay22Id = ToolsService.hexToDecimal(strInput[62..63])
                  int specialDay23Id = ToolsService.hexToDecimal(strInput[64..65])
                  int specialDay24Id = ToolsService.hexToDecimal(strInput[66..67])
                  int specialDay25Id = ToolsService.hexToDecimal(strInput[68..69])

                  int id = ToolsService.hexToDecimal(strInput[70..71])

                  WeekSchedulerDoorService.save(
                      terminalThread,
                      [
                          id: id,
                          mondayId: mondayId,
                          tuesdayId: tuesdayId,
                          wednesdayId: wednesdayId,
                          thursdayId: thursdayId,
                          fridayId: fridayId,
                          saturdayId: saturdayId,
                          sundayId: sundayId,
                          specialDay1Id: specialDay1Id,
                          specialDay2Id: specialDay2Id,
                          specialDay3Id: specialDay3Id,
                          specialDay4Id: specialDay4Id,
                          specialDay5Id: specialDay5Id,
                          specialDay6Id: specialDay6Id,
                          specialDay7Id: specialDay7Id,
                          specialDay8Id: specialDay8Id,
                          specialDay9Id: specialDay9Id,
                          specialDay10Id: specialDay10Id,
                          specialDay11Id: specialDay11Id,
                          specialDay12Id: specialDay12Id,
                          specialDay13Id: specialDay13Id,
                          specialDay14Id: specialDay14Id,
                          specialDay15Id: specialDay15Id,
                          specialDay16Id: specialDay16Id,
                          specialDay17Id: specialDay17Id,
                          specialDay18Id: specialDay18Id,
                          specialDay19Id: specialDay19Id,
                          specialDay20Id: specialDay20Id,
                          specialDay21Id: specialDay21Id,
                          specialDay22Id: specialDay22Id,
                          specialDay23Id: specialDay23Id,
                          specialDay24Id: specialDay24Id,
                          specialDay25Id: specialDay25Id
                      ]
                  )
                  break

                case "5A":  // data: calendar
                  // The year is a hex offset from 2000 (hex 0A adds 10), and the month is hex, 1
                  // to 12.
                  int year = 2000 + ToolsService.hexToDecimal(strInput[6..7])
                  int month = ToolsService.hexToDecimal(strInput[8..9])

                  // two hex digits per day of the month
                  String strDays = strInput[10..71]
                  Integer day
                  Date date
                  int indexStart
                  int dayType
                  try
                  {
                    // Always walks days 1 to 31 and reads each day's type at position 2*(day-1) of
                    // strDays; day 5, for example, is at characters 8-9.
                    for (day=1; day <= 31; day++)
                    {
                      // The deprecated constructor rolls an out-of-range day into the next month,
                      // so in a 30-day month day 31 comes back as day 1 and the check below skips
                      // it.
                      date = new Date(year - 1900, month - 1, day)

                      // skip days that do not exist in this month
                      if (date.getDate() == day)
                      {
                        indexStart = (day - 1) * 2
                        dayType = ToolsService.hexToDecimal(strDays[indexStart..(indexStart+1)])
                        // One save per existing day. A failure ends the loop and is only logged,
                        // so the days saved before it stay saved.
                        CalendarService.save(terminalThread, [date: date, dayType: dayType])
                      }
                    }
                  }
                  catch ( Exception e)
                  {
                    ClockworkTerminalRunner.printToFile(e.getMessage())
                    ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
                  }

                  try
                  {
                    // Pauses 250 ms after the calendar saves, before the ACK is written.
                    Thread.sleep(250)
                  }
                  catch ( InterruptedException ie)
                  {
                    ClockworkTerminalRunner.printToFile(ie.getMessage())
                    ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
                  }
                  break

                case "5B":  // data: door
                  // Door settings: the unlocking time at 110-111 is hex seconds turned into
                  // milliseconds (hex 05 gives 5000), and the week scheduler door id sits at
                  // 132-133.
                  int unlockingTime = ToolsService.hexToDecimal(strInput[110..111]) * 1000
                  int weekSchedulerDoorId = ToolsService.hexToDecimal(strInput[132..133])

                  String hostname = ""
                  // The hostname is optional. Only strings longer than 139 characters carry it, as
                  // 40 bytes in 80 hex characters at 134-213 that are decoded to text and trimmed;
                  // otherwise an empty hostname is saved.
                  if ((strInput.size() > 134 + 5))
                  {
                    hostname = strInput[134..((134+(40*2)-1))]
                    hostname = ToolsService.getStringFromByteArray(ToolsService.getByteArrayFromHexString(hostname))
                    hostname = hostname.trim()
                  }

                  GeneralService.save(terminalThread, [unlockingTime: unlockingTime, weekSchedulerDoorId: weekSchedulerDoorId, hostname: hostname])

                  // Each time this command arrives, it also sets the antenna model to PHG. It maps
                  // the open-door, open-entrance and open-exit functions to relay 1 and the
                  // general-open function to relay 2.
                  AntennaService.save(terminalThread, [antennaModelEnum: (AntennaModelEnum.PHG)])

                  FunctionService.save(terminalThread, [chiploxFunctionEnum:(IO.OPENDOOR), chiploxActionEnum:(IO.RELAY1)])
                  FunctionService.save(terminalThread, [chiploxFunctionEnum:(IO.OPENENTRANCE), chiploxActionEnum:(IO.RELAY1)])
                  FunctionService.save(terminalThread, [chiploxFunctionEnum:(IO.OPENEXIT), chiploxActionEnum:(IO.RELAY1)])
                  FunctionService.save(terminalThread, [chiploxFunctionEnum:(IO.GENERALOPEN), chiploxActionEnum:(IO.RELAY2)])

                  // Runs after all saves of this command, followed by registering the every-minute
                  // action on every terminal thread.
                  terminalThread.serialize()

                  ClockworkTerminalRunner.addEveryMinuteActionToEveryTerminalThread()

                  break

                default:
                  // Unknown codes are only logged, and the reply stays ACK.
                  ClockworkTerminalRunner.printToFile("unknown command: " + strInput[0..1])
              }
            }
            else
            {
              // Framing errors are answered with NAK, and no command is run.
              output = "NAK"
            }

            ClockworkTerminalRunner.printToFile("CommunicationHandling-Output: " + output)
            // answer framed by three STX and three ETX chars
            output = "" + (char)2 + (char)2 + (char)2 + output + (char)3 + (char)3 + (char)3
            // The whole reply goes out in one write. Clearing input afterwards makes the next
            // frame start from an empty buffer.
            this.outputStream.write(output.getBytes())
            input = new byte[0]

            try
            {
              // Short pause after each reply; unlike the idle sleep, it does not move the idle
              // counter toward the timeout.
              Thread.sleep(10)
            }
            catch (InterruptedException ie)
            {
              ClockworkTerminalRunner.printToFile(ie.getMessage())
              ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
            }
          }
        }
        else
        {
          try
          {
            // Idle wait; these sleeps set the pace of the timeout counted by counterToLeaveLoop.
            Thread.sleep(10)
          }
          catch (InterruptedException ie)
          {
            ClockworkTerminalRunner.printToFile(ie.getMessage())
            ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
          }
        }
      }
    }
    catch (IOException ie)
    {
      // An IOException or any other exception ends the loop, is only logged, and leads straight to
      // the closing steps below.
      ClockworkTerminalRunner.printToFile(ie.getMessage())
      ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
    }
    catch (Exception e)
    {
      ClockworkTerminalRunner.printToFile(e.getMessage())
      ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())
    }
    finally
    {
      try
      {
        // Waits 100 ms before closing, then closes the input stream, the output stream and the
        // socket in that order.
        Thread.sleep(100)

        if (this.inputStream != null)
        {
          this.inputStream.close()
        }

        if (this.outputStream != null)
        {
          this.outputStream.close()
        }

        this.socket.close()
      }
      catch (InterruptedException ie)
      {
        ClockworkTerminalRunner.printToFile(ie.getMessage())
        ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
      }
      catch (IOException ie)
      {
        ClockworkTerminalRunner.printToFile(ie.getMessage())
        ClockworkTerminalRunner.printToFile(ie.getStackTrace().toString())
      }
    }
  }
}
