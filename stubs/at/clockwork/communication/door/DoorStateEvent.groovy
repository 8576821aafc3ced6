// Stand-in for the maker's communication library (not served by any registry): passed through
// ICommunication only.
package at.clockwork.communication.door

class DoorStateEvent {
}
