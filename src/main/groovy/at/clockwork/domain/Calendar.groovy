/*
 * Serializable value pairing a Date with an integer day type; it has no logic.
 */
package at.clockwork.domain

//-----------------------------------------------------------------------------
public class Calendar implements Serializable
{
  Date    date
  int     dayType
}
