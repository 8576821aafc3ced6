// Stand-in for the maker's communication library (not served by any registry): the relays and
// inputs of a terminal. Relay settings are kept in `settings` and logged instead of switching a relay.
package at.clockwork.communication.terminal.hardwareComponent

class IO {
    static int RELAY1 = 1
    static int RELAY2 = 2
    static int RELAY3 = 3
    static int RELAY4 = 4
    static int RELAY1plus2 = 12
    static int RELAY1plus2plus3plus4 = 1234

    static int INPUT1PIN = 0
    static int INPUT2PIN = 1
    static int INPUT3PIN = 2
    static int INPUT4PIN = 3
    static int INPUTPOWEROFFPIN = 4

    static int INPUT1SET = 100
    static int INPUT1NOTSET = 101
    static int INPUT2SET = 102
    static int INPUT2NOTSET = 103
    static int INPUT3SET = 104
    static int INPUT3NOTSET = 105
    static int INPUT4SET = 106
    static int INPUT4NOTSET = 107
    static int OPENDOOR = 108
    static int OPENENTRANCE = 109
    static int OPENEXIT = 110
    static int GENERALOPEN = 111
    static int FUNCTION_1 = 112
    static int FUNCTION_2 = 113
    static int ACTIVATE_ALARMSYSTEM = 114
    static int DEACTIVATE_ALARMSYSTEM = 115
    static int ALARMSYSTEM_IS_ACTIVATED = 116
    static int ALARMSYSTEM_IS_DEACTIVATED = 117
    static int DISABLEANTENNA1 = 118
    static int DISABLEANTENNA2 = 119
    static int DISABLEANTIPASSBACK = 120
    static int DOOR_FEEDBACK_OPEN_DOOR = 121
    static int DOOR_FEEDBACK_OPEN_ENTRANCE = 122
    static int DOOR_FEEDBACK_OPEN_EXIT = 123
    static int ACTIVATE_ALARMSYSTEM_WEBSERVICE = 124
    static int DEACTIVATE_ALARMSYSTEM_WEBSERVICE = 125
    static int CHANGED_INPUT_STATE_WEBSERVICE = 126
    static int GENERAL_OPEN_WEBSERVICE = 127
    static int OPEN_DOOR_WEBSERVICE = 128
    static int OPEN_ENTRANCE_WEBSERVICE = 129
    static int OPEN_EXIT_WEBSERVICE = 130

    int serialNumber
    int type
    List inputDefinitions = []
    List outputDefinitions = []
    List<Map> settings = Collections.synchronizedList([])

    void addToSettings(int relay, boolean set, long duration, long timestamp) {
        Map setting = [relay: relay, set: set, duration: duration, timestamp: timestamp]
        settings << setting
        println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: io ${serialNumber}: ${setting}"
    }
}
