/*
 * Captures a terminal's network identity once, at construction: the first address NetworkUtil
 * reports with its MAC address, plus the offset and address of the given TerminalThread.
 */
package at.clockwork.thread

import at.clockwork.terminal.util.network.NetworkUtil
import groovy.transform.CompileStatic

/**
 * Stores the Identity of a Terminal.
 */
@CompileStatic
class Identity
{
  String ipAddress = "NULL"
  String macAddress = "NULL"
  int terminalOffset = -1
  int terminalAddress = -1

  Identity( TerminalThread terminalThread )
  {
    List<InetAddress> inetAddresses = NetworkUtil.getIPAddresses(  )

    // With no addresses, ipAddress and macAddress keep the "NULL" text, while the offset and
    // address are still filled in.
    if( inetAddresses.size(  ) > 0 )
    {
      ipAddress = inetAddresses.first(  ).toString(  )

      macAddress = NetworkUtil.getMacAddress( inetAddresses.first(  ) )
    }
    terminalOffset = terminalThread.terminalOffset
    terminalAddress = terminalThread.general.address
  }
}
