/*
 * Builds WeekSchedulerDoor records from key-value maps and hands them to a TerminalThread, which
 * holds the collection that lookups later read. save copies the id, the start and end dates, the
 * seven weekday ids and twenty-five special-day ids out of the map, then returns whatever
 * addWeekSchedulerDoor reports. findAllById filters the same thread's getWeekSchedulerDoors list
 * by id. The thread is the only shared state, so a record can be found only after save has added
 * it to that thread.
 */
package at.clockwork.domain.service

import at.clockwork.domain.WeekSchedulerDoor
import at.clockwork.thread.TerminalThread

class WeekSchedulerDoorService extends BaseDataService
{
  static String filename = "SerializeWeekSchedulerDoor"
	
	/**
	 * Saves the data of a Map into a new WeekSchedulerDoor
	 * 
	 * @return A boolean that shows if the data was stored correctly
	 */
  public static boolean save(TerminalThread terminalThread, Map map)
  {
	  // A new object is built on every call, so saving the same map twice passes two separate
	  // objects to the thread.
	  WeekSchedulerDoor weekSchedulerDoor = new WeekSchedulerDoor()
	  
	  // Each value is taken as it is from the map. A missing key yields null, which goes straight
	  // to the setter with no check or default.
	  weekSchedulerDoor.setId(map.get("id"))
	  weekSchedulerDoor.setStartDate(map.get("startDate"))
	  weekSchedulerDoor.setEndDate(map.get("endDate"))
	  weekSchedulerDoor.setMondayId(map.get("mondayId"))
	  weekSchedulerDoor.setTuesdayId(map.get("tuesdayId"))
	  weekSchedulerDoor.setWednesdayId(map.get("wednesdayId"))
	  weekSchedulerDoor.setThursdayId(map.get("thursdayId"))
	  weekSchedulerDoor.setFridayId(map.get("fridayId"))
	  weekSchedulerDoor.setSaturdayId(map.get("saturdayId"))
	  weekSchedulerDoor.setSundayId(map.get("sundayId"))			
	  // The twenty-five special-day ids are copied one-to-one, each from the key that matches its
	  // property name.
	  weekSchedulerDoor.setSpecialDay1Id(map.get("specialDay1Id"))
	  weekSchedulerDoor.setSpecialDay2Id(map.get("specialDay2Id"))
	  weekSchedulerDoor.setSpecialDay3Id(map.get("specialDay3Id"))
	  weekSchedulerDoor.setSpecialDay4Id(map.get("specialDay4Id"))
	  weekSchedulerDoor.setSpecialDay5Id(map.get("specialDay5Id"))
	  weekSchedulerDoor.setSpecialDay6Id(map.get("specialDay6Id"))
	  weekSchedulerDoor.setSpecialDay7Id(map.get("specialDay7Id"))
	  weekSchedulerDoor.setSpecialDay8Id(map.get("specialDay8Id"))
	  weekSchedulerDoor.setSpecialDay9Id(map.get("specialDay9Id"))
	  weekSchedulerDoor.setSpecialDay10Id(map.get("specialDay10Id"))
	  weekSchedulerDoor.setSpecialDay11Id(map.get("specialDay11Id"))
	  weekSchedulerDoor.setSpecialDay12Id(map.get("specialDay12Id"))
	  weekSchedulerDoor.setSpecialDay13Id(map.get("specialDay13Id"))
	  weekSchedulerDoor.setSpecialDay14Id(map.get("specialDay14Id"))
	  weekSchedulerDoor.setSpecialDay15Id(map.get("specialDay15Id"))
	  weekSchedulerDoor.setSpecialDay16Id(map.get("specialDay16Id"))
	  weekSchedulerDoor.setSpecialDay17Id(map.get("specialDay17Id"))
	  weekSchedulerDoor.setSpecialDay18Id(map.get("specialDay18Id"))
	  weekSchedulerDoor.setSpecialDay19Id(map.get("specialDay19Id"))
	  weekSchedulerDoor.setSpecialDay20Id(map.get("specialDay20Id"))
	  weekSchedulerDoor.setSpecialDay21Id(map.get("specialDay21Id"))
	  weekSchedulerDoor.setSpecialDay22Id(map.get("specialDay22Id"))
	  weekSchedulerDoor.setSpecialDay23Id(map.get("specialDay23Id"))
	  weekSchedulerDoor.setSpecialDay24Id(map.get("specialDay24Id"))
	  weekSchedulerDoor.setSpecialDay25Id(map.get("specialDay25Id"))
	  
	  // The boolean comes from the thread, so success or failure is decided there; this method
	  // does no validation of its own.
	  return(terminalThread.addWeekSchedulerDoor(weekSchedulerDoor))
  }
  
  /**
   * Finds all WeekSchedulerDoor with the specific id
   * 
   * @param id - WeekSchedulerDoor id that should be returned
   * @return A List with all WeekSchedulerDoors
   */
  public static List findAllById(TerminalThread terminalThread, int id)
  {
	  // findAll returns a new list, which is empty when nothing matches. It holds several entries
	  // when the thread stores more than one record with this id.
	  return(terminalThread.getWeekSchedulerDoors().findAll { it.id == id })
  }
}
