/*
 * One door schedule window between start and end, with activation options defaulting off.
 */
package at.clockwork.domain

class DaySchedulerDoor2Detail implements Serializable {

	int start
	int end

	boolean activateByFirstAccess = false
	int activateBeforeFirstAccess = 0
	boolean manualActivationOfGenerallyOpen = false
}
