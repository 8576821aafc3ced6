// Stand-in for the maker's communication library (not served by any registry): the reader of a
// terminal. Its signal settings are kept in `settings` and logged instead of reaching a reader.
package at.clockwork.communication.terminal.hardwareComponent

class Antenna {
    static int ENTRANCE = 1
    static int EXIT = 2

    int serialNumber
    int type
    int direction
    int keys
    String codeRegex
    boolean enabled = true
    List<Map> settings = Collections.synchronizedList([])

    void addToSettings(boolean red, boolean yellow, boolean green, long duration, long timestamp) {
        Map setting = [red: red, yellow: yellow, green: green, duration: duration, timestamp: timestamp]
        settings << setting
        println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: antenna ${serialNumber}: ${setting}"
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled
        println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: antenna ${serialNumber}: enabled=${enabled}"
    }
}
