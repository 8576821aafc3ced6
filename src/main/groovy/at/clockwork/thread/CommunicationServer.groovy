/*
 * Listens on portBase plus twice the terminal offset and hands each accepted connection to its own
 * CommunicationHandling thread; ExtendedServer takes the odd port beside it.
 */
package at.clockwork.thread

import static at.clockwork.ClockworkTerminalRunner.*

class CommunicationServer extends Thread
{
  static int portBase = 8000

  TerminalThread terminalThread
  int communicationPort

  CommunicationServer(TerminalThread terminalThread)
  {
    setName("Thread-CommunicationServer-" + terminalThread.terminalOffset)
    this.terminalThread = terminalThread
    communicationPort = portBase + terminalThread.terminalOffset * 2
  }

  @Override
  void run()
  {
    printToFile("communicationPort=${communicationPort}")
    try
    {
      ServerSocket serverSocket = new ServerSocket(communicationPort)
      while (true)
      {
        try
        {
          new CommunicationHandling(terminalThread, serverSocket.accept()).start()
        }
        catch (Exception e)
        {
          printToFile(e.message)
        }
      }
    }
    catch (IOException ie)
    {
      printToFile(ie.message)
    }
  }
}
