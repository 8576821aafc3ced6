/*
 * One window of a person's day schedule, from start to end, with entry and exit flags and switches
 * for each door function. Every field defaults to false or zero.
 */
package at.clockwork.domain

class DaySchedulerPerson2Detail implements Serializable {

    int start = 0
    int end = 0

    boolean entry = false
    boolean exit = false

    /**
     * Office, generally open, generally close and both functions each pair an activate flag with a
     * WithEnd flag, its end time and a deactivate flag; the alarm system has only activate and
     * deactivate.
     */
    boolean activateOffice = false
    boolean activateOfficeWithEnd = false
    int endOfOfficeTime = 0
    boolean deactivateOffice = false

    boolean activateGenerallyOpen = false
    boolean activateGenerallyOpenWithEnd = false
    int endOfGenerallyOpenTime = 0
    boolean deactivateGenerallyOpen = false

    boolean activateGenerallyClose = false
    boolean activateGenerallyCloseWithEnd = false
    int endOfGenerallyCloseTime = 0
    boolean deactivateGenerallyClose = false

    boolean activateAlarmsystem = false
    boolean deactivateAlarmsystem = false

    boolean activateFunction1 = false
    boolean activateFunction1WithEnd = false
    int endOfFunction1Time = 0
    boolean deactivateFunction1 = false

    boolean activateFunction2 = false
    boolean activateFunction2WithEnd = false
    int endOfFunction2Time = 0
    boolean deactivateFunction2 = false

    boolean ignoreAntiPassBack = false
}
