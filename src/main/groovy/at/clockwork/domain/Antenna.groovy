/*
 * Serializable holder for one antenna model enum value, null until set.
 */
package at.clockwork.domain

import at.clockwork.transfer.gwtTransfer.client.enumeration.AntennaModelEnum

class Antenna implements Serializable {
    AntennaModelEnum antennaModelEnum
}
