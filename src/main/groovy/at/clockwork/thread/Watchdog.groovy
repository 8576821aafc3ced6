/*
 * Keeps the hardware watchdog device fed: run opens it, then writes a byte every ten seconds. The
 * static helpers open, feed, disarm and close a shared writer held in the runner. Feeding and
 * stopping act only in the production environment. A failed write drops the writer so that the
 * next tick reopens it.
 */
package at.clockwork.thread

import static at.clockwork.ClockworkTerminalRunner.*

import groovy.transform.CompileStatic

/**
 * With the Watchdog we control 24/7 Operation the System.
 * If a System crashed we reboot the System automatically.
 */
@CompileStatic
class Watchdog extends Thread
{
  // Set by stopWatchdog, so that the ticks neither feed nor reopen the disarmed device.
  static boolean stopped = false

  Watchdog(  )
  {
    setName( "Thread-Watchdog" )

    printToFile( "new Watchdog()" )
  }

  @Override
  void run(  )
  {
    // This call is outside the try, so an exception here ends the thread before the loop starts.
    openWatchdog(  )

    while (true)
    {
      try
      {
        setWatchdog(  )
        // Ten seconds pass between feeds, so the device timeout has to be longer or the system
        // reboots.
        sleep( 10000 )
      }
      catch (Exception e)
      {
        printToFile( "Watchdog.run(): catch exception" )
        printToFile( e.message )
        printToFile( e.stackTrace.toString(  ) )
      }
    }
  }

  static void setWatchdog(  )
  {
    try
    {
      if( environment == ENVIRONMENT_PRODUCTION && ! stopped )
      {
        // Reopens the device when an earlier failure has nulled the writer.
        if( ! watchdog )
        {
          openWatchdog(  )
        }

        if( watchdog )
        {
          watchdog.write( "x" )  // signals alive to watchdog
          watchdog.flush(  )     // that the write will be executed
        }
      }
    }
    catch (Exception e)
    {
      printToFile( "set watchdog: catch exception" )
      printToFile( e.message )
      printToFile( e.stackTrace.toString(  ) )
      // Clearing the writer makes the next call reopen the device instead of reusing a broken
      // stream.
      watchdog = null
    }
  }

  static void stopWatchdog(  )
  {
    try
    {
      if( environment == ENVIRONMENT_PRODUCTION )
      {
        stopped = true
        if( watchdog != null )
        {
          // Writing V before closing disarms the Linux watchdog, so closing the device does not
          // trigger a reboot.
          watchdog.write( "V" ) // stopping the watchdog
        }
        closeWatchdog(  )
      }
    }
    catch (Exception e)
    {
      printToFile( "set watchdog: catch exception" )
      printToFile( e.message )
      printToFile( e.stackTrace.toString(  ) )
    }
  }

  static void openWatchdog(  )
  {
    stopped = false
    File watchdogDevice = new File( "/dev/watchdog" )

    watchdog = watchdogDevice != null ? watchdogDevice.newWriter(  ) : null
  }

  static void closeWatchdog(  )
  {
    watchdog.close(  )
  }
}
