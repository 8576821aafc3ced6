// Stand-in for the maker's network library (not served by any registry). Its broadcast thread is
// started in production only and is not rebuilt here: the thread only says it stands in.
package at.clockwork.terminal.util.network

class NetworkRequestClient {
    Thread startBroadcastThread() {
        Thread.startDaemon("NetworkRequestClient") { println "NetworkRequestClient: broadcast is a stand-in here" }
    }
}
