/*
 * Writes and reads one object per file with Java serialization, under /var/lib/clockwork, naming
 * each file from a base name and a terminal offset. Neither method throws for I/O problems; errors
 * are written to the log through ClockworkTerminalRunner.printToFile. Subclasses declare their own
 * filename base.
 */
package at.clockwork.domain.service

import at.clockwork.ClockworkTerminalRunner

class BaseDataService {
    static void serialize(String filename, def terminalOffset, def object) {
        FileOutputStream fos = null
        try {
            // For filename SerializeCalendar and offset 3 the file is
            // /var/lib/clockwork/SerializeCalendar-3; an existing file is overwritten, not
            // appended to.
            fos = new FileOutputStream("/var/lib/clockwork/" + filename + "-" + terminalOffset)
            ObjectOutputStream o = new ObjectOutputStream(fos)
            o.writeObject(object)
        } catch (IOException e) {
            ClockworkTerminalRunner.printToFile(e.message)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        } finally {
            try {
                fos.close()
            } catch (Exception e) {
                ClockworkTerminalRunner.printToFile(e.message)
                ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
            }
        }
    }

    /**
     * Returns the stored object, or null when the file is missing, unreadable or names an unknown
     * class, so callers must cast and null-check the result.
     */
    static def deserialize(String filename, int terminalOffset) {
        FileInputStream fis = null
        def o = null
        try {
            fis = new FileInputStream("/var/lib/clockwork/" + filename + "-" + terminalOffset)
            ObjectInputStream ois = new ObjectInputStream(fis)
            o = ois.readObject()
        } catch (FileNotFoundException e) {
            // A missing file gets a one-line log entry instead of the message and stack trace.
            ClockworkTerminalRunner.printToFile("BaseDataService.deserialize(" + filename + ") does not exist")
        } catch (IOException e) {
            ClockworkTerminalRunner.printToFile(e.message)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        } catch (ClassNotFoundException e) {
            ClockworkTerminalRunner.printToFile(e.message)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        } catch (InvalidClassException e) {
            ClockworkTerminalRunner.printToFile(e.message)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        } catch (Exception e) {
            ClockworkTerminalRunner.printToFile(e.message)
            ClockworkTerminalRunner.printToFile(e.stackTrace.toString())
        } finally {
            try {
                // fis is still null if opening failed; any exception from close is ignored.
                fis.close()
            } catch (Exception e) {
                // nothing
            }
        }
        return o
    }
}
