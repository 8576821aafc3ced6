/*
 * Serializable identification record holding codes, flag integers, a type id and week-scheduler
 * person items.
 */
package at.clockwork.domain

//-----------------------------------------------------------------------------
public class Identification implements Serializable
{
  String    code
  String    pincode
  int       flags1
  int       flags2
  List<WeekSchedulerPersonItem> weekSchedulerPersonList    = []

  int      identificationTypeId
  // This is a boxed Boolean that starts as null, so an unset value differs from false.
  Boolean   entered              = null
  long      lastIdentification   = 0
}
