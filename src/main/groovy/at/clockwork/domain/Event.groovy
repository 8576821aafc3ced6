/*
 * Serializable event record in which every field except type starts as an empty string, zero or
 * false.
 */
package at.clockwork.domain

import at.clockwork.transfer.gwtTransfer.client.enumeration.EventTypeEnum

//-----------------------------------------------------------------------------
public class Event implements Serializable
{
	String        code       = ''
	String        pincode    = ''
	long          timestamp  = 0
  // This is the only field without a default, so it stays null until set.
  EventTypeEnum type
	boolean       entry      = false
    int           pin        = 0
	int           inputState = 0
  String        comment    = ''
}
