/*
 * Ticks once a second; whenever the minute changes it queues the every-minute action on each
 * terminal thread, as the runner does once at start.
 */
package at.clockwork.thread

import at.clockwork.ClockworkTerminalRunner

class EverySecond extends Thread
{
  EverySecond()
  {
    setName("Thread-EverySecond")
    setDaemon(true)
  }

  @Override
  void run()
  {
    int lastMinute = new Date().minutes
    while (true)
    {
      try
      {
        Thread.sleep(1000)
        int minute = new Date().minutes
        if (minute != lastMinute)
        {
          lastMinute = minute
          ClockworkTerminalRunner.addEveryMinuteActionToEveryTerminalThread()
        }
      }
      catch (Exception e)
      {
        ClockworkTerminalRunner.printToFile("EverySecond.run(): " + e.message)
      }
    }
  }
}
