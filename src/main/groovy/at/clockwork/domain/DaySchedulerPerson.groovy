/*
 * Serializable person day schedule: id zero by default, with an initially empty detail list.
 */
package at.clockwork.domain

class DaySchedulerPerson implements Serializable {
	
	int id = 0
	List<DaySchedulerPerson2Detail> daySchedulerPerson2Details = new ArrayList<DaySchedulerPerson2Detail>()
}
