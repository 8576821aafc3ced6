/*
 * Holds an inside flag, optionally paired with the person day-schedule detail it refers to; unset
 * constructors leave false and null.
 */
package at.clockwork.action

import at.clockwork.domain.DaySchedulerPerson2Detail

class Inside {

    boolean inside = false
    DaySchedulerPerson2Detail daySchedulerPerson2Detail = null

    Inside(){}

    Inside(boolean inside) {

        this.inside = inside
    }

    Inside(boolean inside, DaySchedulerPerson2Detail daySchedulerPerson2Detail) {

        this.daySchedulerPerson2Detail = daySchedulerPerson2Detail
        this.inside = inside
    }
}
