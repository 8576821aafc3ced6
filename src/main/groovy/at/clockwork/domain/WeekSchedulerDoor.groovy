/*
 * Holds a door's day-of-week schedule as plain serializable fields: a date range, one linked
 * scheduler id for each weekday, and twenty-five special-day slots.
 */
package at.clockwork.domain

/**
 * Day of Week based scheduler model (door) for database.
 */
class WeekSchedulerDoor implements Serializable {
  int id                      // database index
  /**
   * Both dates are object references and stay null until set, while every int id in this class
   * starts at 0.
   */
  Date startDate
  Date endDate
  int mondayId                   // every day of week with linked scheduler id
  int tuesdayId
  int wednesdayId
  int thursdayId
  int fridayId
  int saturdayId
  int sundayId
  /**
   * The special-day ids are twenty-five separate fields rather than a list, so the number of slots
   * is fixed by the class itself.
   */
  int specialDay1Id    // each date can be replaced by a special setting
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
