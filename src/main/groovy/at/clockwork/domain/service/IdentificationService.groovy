/*
 * Keeps the terminal thread's identification records in step with incoming parameter maps and
 * searches them. When existsCompare is set, save first looks up an existing record by code and
 * overwrites its fields. Otherwise it builds a new Identification and passes it to
 * addIdentification. In both paths, absent keys fall back to an empty string, zero or an empty
 * list. findAllByCodeOrPincode filters the thread's identifications on whichever of code and
 * pincode are non-empty.
 */
package at.clockwork.domain.service

import at.clockwork.domain.Identification
import at.clockwork.thread.TerminalThread

public class IdentificationService extends BaseDataService {

    static String filename = "SerializeIdentification"

    public static boolean save(TerminalThread terminalThread, Map parameterMap, boolean existsCompare = false) {
        Identification source = null

        if (existsCompare) {
            source = terminalThread.getIdentification(parameterMap.get("code") as String)
        }

        // If the lookup finds nothing, control falls through to creating a new record, so
        // existsCompare never prevents an insert.
        if (source) {
            source.setPincode((parameterMap.get("pincode") ?: "") as String)
            source.setFlags1((int) (parameterMap.get("flags1") ?: 0))
            source.setFlags2((int) (parameterMap.get("flags2") ?: 0))
            source.setWeekSchedulerPersonList((List) (parameterMap.get("weekSchedulerPersonList") ?: []))
            source.setIdentificationTypeId((int) (parameterMap.get("identificationTypeId") ?: 0))
            // Stored as given, like the insert branch.
            source.setEntered((Boolean) parameterMap.get("entered"))
            source.setLastIdentification((long) (parameterMap.get("lastIdentification") ?: 0L))

            // the record has been updated
            return true
        } else {
            Identification identification = new Identification()

            identification.setCode((parameterMap.get("code") ?: "") as String)
            identification.setPincode((parameterMap.get("pincode") ?: "") as String)
            identification.setFlags1((int) (parameterMap.get("flags1") ?: 0))
            identification.setFlags2((int) (parameterMap.get("flags2") ?: 0))
            identification.setWeekSchedulerPersonList((List) (parameterMap.get("weekSchedulerPersonList") ?: []))
            identification.setIdentificationTypeId((int) (parameterMap.get("identificationTypeId") ?: 0))
            identification.setEntered((Boolean) parameterMap.get("entered"))
            identification.setLastIdentification((long) (parameterMap.get("lastIdentification") ?: 0L))

            return terminalThread.addIdentification(identification)
        }
    }

    public static List<Identification> findAllByCodeOrPincode(TerminalThread terminalThread, String code, String pincode, int identificationTypeId) {
        List identificationList = terminalThread.getIdentifications().findAll { Identification identification ->
                if (code && !pincode) {
                    return identification.getCode() == code
                } else if (pincode && !code) {
                    return identification.getPincode() == pincode
                } else if (pincode && code) {
                    return (identification.getCode() == code && identification.getPincode() == pincode)
                }
            return false
        }

        return identificationList
    }
}
