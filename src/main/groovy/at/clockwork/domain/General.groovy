/*
 * Serializable settings bean with a few general device values, then groups of pincode strings,
 * each paired with an integer waiting period that defaults to 10000. Groovy turns every
 * untyped-access field into a property with a generated getter and setter, so callers fill and
 * read instances through plain property access, and nothing here validates or links the values.
 */
package at.clockwork.domain

class General implements Serializable {
    int address = 1
    int unlockingTime = 3
    /**
     * Default of -1 is the only negative default in this class.
     */
    int weekSchedulerDoorId = -1
    String hostname = ''

    String activateOfficePincode = ''
    int activateOfficePincodeWaitingPeriod = 10000
    String activateOfficeWithEndPincode = ''
    int activateOfficeWithEndPincodeWaitingPeriod = 10000
    String deactivateOfficePincode = ''
    int deactivateOfficePincodeWaitingPeriod = 10000

    String activateGenerallyOpenPincode = ''
    int activateGenerallyOpenPincodeWaitingPeriod = 10000
    String activateGenerallyOpenWithEndPincode = ''
    int activateGenerallyOpenWithEndPincodeWaitingPeriod = 10000
    String deactivateGenerallyOpenPincode = ''
    int deactivateGenerallyOpenPincodeWaitingPeriod = 10000

    String activateGenerallyClosePincode = ''
    int activateGenerallyClosePincodeWaitingPeriod = 10000
    String activateGenerallyCloseWithEndPincode = ''
    int activateGenerallyCloseWithEndPincodeWaitingPeriod = 10000
    String deactivateGenerallyClosePincode = ''
    int deactivateGenerallyClosePincodeWaitingPeriod = 10000

    /**
     * Alarm system group has only activate and deactivate pincodes, with no WithEnd variant.
     */
    String activateAlarmsystemPincode = ''
    int activateAlarmsystemPincodeWaitingPeriod = 10000
    String deactivateAlarmsystemPincode = ''
    int deactivateAlarmsystemPincodeWaitingPeriod = 10000

    String activateFunction1Pincode = ''
    int activateFunction1PincodeWaitingPeriod = 10000
    /**
     * Only the two function groups carry a Time field, defaulting to 0.
     */
    int activateFunction1PincodeTime = 0
    String activateFunction1WithEndPincode = ''
    int activateFunction1WithEndPincodeWaitingPeriod = 10000
    String deactivateFunction1Pincode = ''
    int deactivateFunction1PincodeWaitingPeriod = 10000

    String activateFunction2Pincode = ''
    int activateFunction2PincodeWaitingPeriod = 10000
    int activateFunction2PincodeTime = 0
    String activateFunction2WithEndPincode = ''
    int activateFunction2WithEndPincodeWaitingPeriod = 10000
    String deactivateFunction2Pincode = ''
    int deactivateFunction2PincodeWaitingPeriod = 10000
}
