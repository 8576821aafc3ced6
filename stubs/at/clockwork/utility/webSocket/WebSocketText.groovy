// Stand-in for the maker's utility library (not served by any registry): the answer to a request
// sent over the WebSocket, or the error that took its place.
package at.clockwork.utility.webSocket

class WebSocketText {
    boolean error
    String message
}
