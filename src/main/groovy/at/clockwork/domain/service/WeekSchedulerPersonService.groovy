/*
 * Turns a key-value map into a WeekSchedulerPerson, registers it with a TerminalThread, and lets
 * callers filter that thread's person schedules by id. save reads the id, an access-schedule enum
 * value, seven weekday ids and twenty-five special-day ids, each under a key named after its
 * property. It returns the result of addWeekSchedulerPerson. findAllById reads the same thread's
 * collection, so lookups see only records added through that thread.
 */
package at.clockwork.domain.service

import at.clockwork.domain.WeekSchedulerPerson
import at.clockwork.thread.TerminalThread
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxPersonAccessScheduleEnum

class WeekSchedulerPersonService extends BaseDataService
{
  static String filename = "SerializeWeekSchedulerPerson"
  
	/**
	 * Saves the data of a Map into a new WeekSchedulerPerson
	 * 
	 * @return A boolean that shows if the data was stored correctly
	 */
	public static boolean save(TerminalThread terminalThread, Map map)
	{
		// A fresh instance is created on every call, so repeated saves never modify an object that
		// was built earlier.
		WeekSchedulerPerson weekSchedulerPerson = new WeekSchedulerPerson()
	  
		// Keys absent from the map produce null through map.get, and null is passed on to the
		// setter unchanged.
		weekSchedulerPerson.setId(map.get("id"))
		// The explicit cast keeps the enum type for the setter; a missing key still gives null,
		// which the cast lets through.
		weekSchedulerPerson.setChiploxPersonAccessScheduleEnum((ChiploxPersonAccessScheduleEnum) map.get("chiploxPersonAccessScheduleEnum"))
		// Each weekday id is read from the key with that same day's name, for example mondayId
		// into setMondayId.
		weekSchedulerPerson.setMondayId(map.get("mondayId"))
		weekSchedulerPerson.setTuesdayId(map.get("tuesdayId"))
		weekSchedulerPerson.setWednesdayId(map.get("wednesdayId"))
		weekSchedulerPerson.setThursdayId(map.get("thursdayId"))
		weekSchedulerPerson.setFridayId(map.get("fridayId"))
		weekSchedulerPerson.setSaturdayId(map.get("saturdayId"))
		weekSchedulerPerson.setSundayId(map.get("sundayId"))
		// Special days 1 to 25 follow the same pattern, one key per slot, with no range or
		// presence check.
		weekSchedulerPerson.setSpecialDay1Id(map.get("specialDay1Id"))
		weekSchedulerPerson.setSpecialDay2Id(map.get("specialDay2Id"))
		weekSchedulerPerson.setSpecialDay3Id(map.get("specialDay3Id"))
		weekSchedulerPerson.setSpecialDay4Id(map.get("specialDay4Id"))
		weekSchedulerPerson.setSpecialDay5Id(map.get("specialDay5Id"))
		weekSchedulerPerson.setSpecialDay6Id(map.get("specialDay6Id"))
		weekSchedulerPerson.setSpecialDay7Id(map.get("specialDay7Id"))
		weekSchedulerPerson.setSpecialDay8Id(map.get("specialDay8Id"))
		weekSchedulerPerson.setSpecialDay9Id(map.get("specialDay9Id"))
		weekSchedulerPerson.setSpecialDay10Id(map.get("specialDay10Id"))
		weekSchedulerPerson.setSpecialDay11Id(map.get("specialDay11Id"))
		weekSchedulerPerson.setSpecialDay12Id(map.get("specialDay12Id"))
		weekSchedulerPerson.setSpecialDay13Id(map.get("specialDay13Id"))
		weekSchedulerPerson.setSpecialDay14Id(map.get("specialDay14Id"))
		weekSchedulerPerson.setSpecialDay15Id(map.get("specialDay15Id"))
		weekSchedulerPerson.setSpecialDay16Id(map.get("specialDay16Id"))
		weekSchedulerPerson.setSpecialDay17Id(map.get("specialDay17Id"))
		weekSchedulerPerson.setSpecialDay18Id(map.get("specialDay18Id"))
		weekSchedulerPerson.setSpecialDay19Id(map.get("specialDay19Id"))
		weekSchedulerPerson.setSpecialDay20Id(map.get("specialDay20Id"))
		weekSchedulerPerson.setSpecialDay21Id(map.get("specialDay21Id"))
		weekSchedulerPerson.setSpecialDay22Id(map.get("specialDay22Id"))
		weekSchedulerPerson.setSpecialDay23Id(map.get("specialDay23Id"))
		weekSchedulerPerson.setSpecialDay24Id(map.get("specialDay24Id"))
		weekSchedulerPerson.setSpecialDay25Id(map.get("specialDay25Id"))
	  
		// The boolean result is decided by the thread's addWeekSchedulerPerson, not by anything
		// checked here.
		return(terminalThread.addWeekSchedulerPerson(weekSchedulerPerson))
	}
  
  /**
   * Finds all WeekSchedulerPerson with the specific id
   * 
   * @param id - WeekSchedulerPerson id that should be returned
   * @return A List with all WeekSchedulerPersons
   */
  public static List findAllById(TerminalThread terminalThread, int id)
  {
	  // Matching uses Groovy's == against the given int. The result is a new list, empty if no
	  // record has this id.
	  return(terminalThread.getWeekSchedulerPersons().findAll { it.id == id })
  }
}
