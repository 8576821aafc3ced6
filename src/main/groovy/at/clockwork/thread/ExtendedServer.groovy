/*
 * Listens on one TCP port per terminal and hands each accepted connection to its own
 * ExtendedHandling thread. Every handler shares the owning TerminalThread. The constructor must
 * run first because it fixes the port from the terminal offset. run then binds once and accepts
 * connections forever.
 */
package at.clockwork.thread

import static at.clockwork.ClockworkTerminalRunner.*

import groovy.transform.CompileStatic

/**
 * ExtendedServer Thread for the communication in the terminal network (meaning to Backend).
 */
@CompileStatic
class ExtendedServer extends Thread
{
  TerminalThread terminalThread
  // The constructor replaces this default with portBase plus twice the offset plus one, so offset
  // 2 gives portBase + 5 and the result is always an odd step from portBase.
  int extendedPort = 8001

  ExtendedServer( TerminalThread terminalThread )
  {
    setName( "Thread-ExtendedServerServer-" + terminalThread.terminalOffset )

    this.terminalThread = terminalThread

    // compute ExtendedPort of this instance
    extendedPort = CommunicationServer.portBase + terminalThread.terminalOffset * 2 + 1
  }

  @Override
  void run(  )
  {
    ServerSocket extendedServerSocket = null
    Socket giveData

    printToFile( "extendedPort=${extendedPort}" )
    try
    {
      // A bind failure, such as the port already in use, falls to the outer catch, is logged, and
      // ends this thread without a retry.
      extendedServerSocket = new ServerSocket( extendedPort )
      while (true)
      {
        try
        {
          // Errors from a single accept or handler start are only logged, and the loop keeps
          // listening.
          giveData = extendedServerSocket.accept(  )
          new ExtendedHandling( terminalThread, giveData ).start(  )
        }
        catch (IOException ie)
        {
          printToFile( ie.message )
          printToFile( ie.stackTrace.toString(  ) )
        }
        catch (Exception e)
        {
          printToFile( e.message )
          printToFile( e.stackTrace.toString(  ) )
        }
      }
    }
    catch (IOException ie)
    {
      printToFile( ie.message )
      printToFile( ie.stackTrace.toString(  ) )
    }
  }
}
