/*
 * Ties one time span, held as two long timestamps, to a person week schedule through its id.
 */
package at.clockwork.domain

/**
 * Schedules (person) for chiplox access.
 */
class WeekSchedulerPersonItem implements Serializable {
  int weekSchedulerPersonId = 0   // database index of weekScheduler
  long startTimestamp = 0
  long endTimestamp = 0
}
