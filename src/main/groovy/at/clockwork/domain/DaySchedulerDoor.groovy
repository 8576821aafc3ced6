/*
 * Serializable door day schedule: an id plus an initially empty detail list.
 */
package at.clockwork.domain

class DaySchedulerDoor implements Serializable {

	int id
	List<DaySchedulerDoor2Detail> daySchedulerDoor2Details = new ArrayList<DaySchedulerDoor2Detail>()
}
