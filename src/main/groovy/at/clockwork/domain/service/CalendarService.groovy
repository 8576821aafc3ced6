/*
 * Stores calendar entries on a terminal thread and resolves a day type for a date, falling back to
 * a weekday number when no entry matches.
 */
package at.clockwork.domain.service

import at.clockwork.domain.Calendar
import at.clockwork.thread.TerminalThread

class CalendarService extends BaseDataService {
    static String filename = "SerializeCalendar"

    static boolean save(TerminalThread terminalThread, Map objMap) {
        Calendar calendar = new Calendar()
        calendar.date = (Date) objMap.get("date")
        calendar.dayType = (int) objMap.get("dayType")

        terminalThread.addCalendar(calendar)
        return true
    }

    static int getDayType(TerminalThread terminalThread, Date date) {
        // A null thread yields 0 rather than a weekday.
        if (!terminalThread) {
            return 0
        }

        int dayType = 0

        // The first entry whose date equals the argument to the millisecond wins; an entry storing
        // dayType 0 counts as no match.
        for (Calendar calendar in terminalThread.calendars) {
            if (calendar.date == date) {
                dayType = calendar.dayType
                break
            }
        }
        // no calendar entry: use the date's weekday, Sunday counted as 7
        if (dayType == 0) {
            dayType = date.day
            if (0 == dayType) {
                dayType = 7
            }
        }
        return dayType
    }
}
