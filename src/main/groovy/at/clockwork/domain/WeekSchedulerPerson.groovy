/*
 * Holds a person's week-based chiplox access schedule as plain serializable fields: an access
 * schedule enum value, one assigned id for each weekday, and twenty-five special-day ids. Unlike
 * the door schedule, it carries no start or end date.
 */
package at.clockwork.domain

import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxPersonAccessScheduleEnum

/**
 * Schedules (person) for chiplox access.
 * week based
 */
class WeekSchedulerPerson implements Serializable {
  int id
  /**
   * This is an enum reference, so it stays null until set, while each int id below starts at 0.
   */
  ChiploxPersonAccessScheduleEnum chiploxPersonAccessScheduleEnum
  int mondayId     // with schedulerPerson assigned Id
  int tuesdayId
  int wednesdayId
  int thursdayId
  int fridayId
  int saturdayId
  int sundayId
  int specialDay1Id    // dates can be replaced by a special setting Id
  int specialDay2Id
  int specialDay3Id
  int specialDay4Id
  int specialDay5Id
  int specialDay6Id
  int specialDay7Id
  int specialDay8Id
  int specialDay9Id
  int specialDay10Id
  int specialDay11Id
  int specialDay12Id
  int specialDay13Id
  int specialDay14Id
  int specialDay15Id
  int specialDay16Id
  int specialDay17Id
  int specialDay18Id
  int specialDay19Id
  int specialDay20Id
  int specialDay21Id
  int specialDay22Id
  int specialDay23Id
  int specialDay24Id
  int specialDay25Id
}
