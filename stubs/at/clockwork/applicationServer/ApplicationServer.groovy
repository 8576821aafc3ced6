/*
 * Stand-in for the application server, another program that the terminal talks to. It listens on
 * loopback at the port that config/applicationServer names, answers the terminal's WebSocket
 * requests at /clockworkTerminalWebSocketEndpoint from what they carry, and serves firmware files
 * over HTTP under /firmware/. A line typed into it queues data for the next keep-alive answer,
 * which is where WebSocketThread takes configuration, date, mode, terminal actions, the AES key
 * order and firmware files from:
 *
 *   config                  the JSON file given on the command line (re-read each time)
 *   date                    this machine's time
 *   mode <mode>             generallyOpen, generallyClose, deactivateAnyGenerallyOpenMode, normal
 *   action <action>         a TerminalActionEnum, e.g. OPEN_DOOR
 *   aesKey                  order a new AES key
 *   firmware <file> [md5]   a file of the firmware folder (the JSON file's folder); md5 defaults
 *                           to the file's own, and the terminal reboots after a correct download
 */
package at.clockwork.applicationServer

import at.clockwork.utility.ToolsService
import com.google.gson.Gson
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.websocket.OnMessage
import javax.websocket.server.ServerEndpoint
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApplicationServer {
    static Gson gson = new Gson()
    static File configFile
    static File firmwareFolder
    static Map pending = [:]
    static Map<String, Boolean> entered = new ConcurrentHashMap<>()
    static List<Map> requests = new CopyOnWriteArrayList<>()

    static void main(String[] args) {
        int port = new URI(new File("config/applicationServer").text.trim()).port
        Server server = start(port, new File(args[0]))
        System.in.eachLine { println "${typed(it)}: ${it}" }
        server.stop()
    }

    static Server start(int port, File configuration) {
        configFile = configuration
        firmwareFolder = configuration.absoluteFile.parentFile
        Server server = new Server(new InetSocketAddress(InetAddress.loopbackAddress, port))
        ServletContextHandler context = new ServletContextHandler()
        context.addServlet(new ServletHolder(new FirmwareServlet()), "/firmware/*")
        WebSocketServerContainerInitializer.configure(context, { servletContext, container ->
            container.addEndpoint(ApplicationServerEndpoint)
        } as WebSocketServerContainerInitializer.Configurator)
        server.handler = context
        server.start()
        println "application server stand-in on ws://${InetAddress.loopbackAddress.hostAddress}:${port}/clockworkTerminalWebSocketEndpoint"
        server
    }

    /** Queues what a typed line asks for; answers whether the line was understood. */
    static synchronized boolean typed(String line) {
        List<String> words = line.trim().split(/\s+/) as List
        switch (words[0]) {
            case "config": pending.putAll(gson.fromJson(configFile.text, Map)); break
            case "date": pending.date = new Date().format("yyyyMMddHHmmss"); break
            case "mode": pending.mode = words[1]; break
            case "action": pending.terminalActionList = [words[1]]; break
            case "aesKey": pending.setAesKey = true; break
            case "firmware":
                String md5 = words.size() > 2 ? words[2] : ToolsService.getMD5FromFile(new File(firmwareFolder, words[1]).path)
                pending.firmwareFiles = [[webDirectoryName: "firmware", fileName: words[1], md5: md5]]
                break
            default: return false
        }
        true
    }

    /** The answer to one request of the terminal ({hostname, path, dataMap}). */
    static synchronized String answer(String text) {
        Map request = gson.fromJson(text, Map)
        Map data = request.dataMap as Map ?: [:]
        requests << request
        println "${new Date().format("HH:mm:ss.SSS")} ${request.path} ${data.code ?: ""} ${data.type ?: ""}"
        Map answer
        switch (request.path) {
            case "/clockworkHardwareV1KeepAlive":
                answer = [keepAliveIsOK: true] + pending
                pending = [:]
                break
            case "/clockworkHardwareV1Online":
            case "/clockworkHardwareV1Batch":
                if (data.code && data.type == "VALID_ACCESS") entered[data.code as String] = data.entry == "1"
                answer = [onlineIsOK: true, batchIsOK: true]
                break
            case "/clockworkHardwareV1ChangedInputState": answer = [changedInputStateIsOK: true]; break
            case "/clockworkHardwareV1GetEntryState": answer = [getEntryState: true, entered: entered[data.code as String]]; break
            default: answer = [:]
        }
        gson.toJson(answer)
    }
}

@ServerEndpoint("/clockworkTerminalWebSocketEndpoint")
class ApplicationServerEndpoint {
    @OnMessage
    String onMessage(String text) {
        ApplicationServer.answer(text)
    }
}

class FirmwareServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        ApplicationServer.requests << [path: request.requestURI]
        File file = new File(ApplicationServer.firmwareFolder, request.pathInfo ?: "")
        if (!file.file) {
            response.sendError(404)
            return
        }
        response.outputStream << file.bytes
    }
}
