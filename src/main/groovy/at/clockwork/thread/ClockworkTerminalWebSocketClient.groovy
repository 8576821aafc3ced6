/*
 * WebSocket link of one terminal thread to the application server. The constructor connects to the
 * given URI; requests go out through webSocketAttachedServerSessionData.sendRequestAndWait, which
 * returns the server's next text message as the answer. A message that no request waits for is
 * handed to the handler closure given to the constructor, or logged when there is none.
 */
package at.clockwork.thread

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.utility.webSocket.WebSocketText

import javax.websocket.ClientEndpoint
import javax.websocket.ContainerProvider
import javax.websocket.OnClose
import javax.websocket.OnMessage
import javax.websocket.Session
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@ClientEndpoint
class ClockworkTerminalWebSocketClient
{
  String identifier
  Object handler
  WebSocketAttachedServerSessionData webSocketAttachedServerSessionData

  ClockworkTerminalWebSocketClient(URI uri, Object handler, String identifier)
  {
    this.identifier = identifier
    this.handler = handler
    try
    {
      Session session = ContainerProvider.getWebSocketContainer().connectToServer(this, uri)
      webSocketAttachedServerSessionData = new WebSocketAttachedServerSessionData(session: session)
    }
    catch (Exception e)
    {
      ClockworkTerminalRunner.printToFile("ClockworkTerminalWebSocketClient(${uri}): ${e.message}")
    }
  }

  @OnMessage
  void onMessage(String message, Session session)
  {
    if (webSocketAttachedServerSessionData?.waiting)
    {
      webSocketAttachedServerSessionData.answers.put(message)
    }
    else if (handler instanceof Closure)
    {
      ((Closure) handler).call(message)
    }
    else
    {
      ClockworkTerminalRunner.printToFile("ClockworkTerminalWebSocketClient ${identifier}: ${message}")
    }
  }

  @OnClose
  void onClose(Session session)
  {
    ClockworkTerminalRunner.printToFile("ClockworkTerminalWebSocketClient ${identifier}: closed")
  }

  void close()
  {
    close(webSocketAttachedServerSessionData?.session)
  }

  void close(Session session)
  {
    try
    {
      session?.close()
    }
    catch (Exception e)
    {
      ClockworkTerminalRunner.printToFile("ClockworkTerminalWebSocketClient.close(): ${e.message}")
    }
  }
}

class WebSocketAttachedServerSessionData
{
  Session session
  volatile boolean waiting
  LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>()

  synchronized WebSocketText sendRequestAndWait(String text, long timeout)
  {
    answers.clear()
    waiting = true
    try
    {
      session.basicRemote.sendText(text)
      String answer = answers.poll(timeout, TimeUnit.MILLISECONDS)
      return new WebSocketText(error: answer == null, message: answer)
    }
    catch (Exception e)
    {
      return new WebSocketText(error: true, message: e.message)
    }
    finally
    {
      waiting = false
    }
  }
}
