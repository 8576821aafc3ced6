/*
 * Event subtype carrying door function and action codes, plus an identification that stays null
 * until assigned.
 */
package at.clockwork.domain

class DoorEvent extends Event implements Serializable {

    int function = 0
    int action = 0
    Identification identification
}
