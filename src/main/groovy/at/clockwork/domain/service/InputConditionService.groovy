/*
 * Turns a parameter map into an InputCondition holding two integer enum codes, appends it to the
 * terminal thread through addInputCondition, and reports true without checking anything.
 */
package at.clockwork.domain.service

import at.clockwork.domain.InputCondition
import at.clockwork.thread.TerminalThread

public class InputConditionService extends BaseDataService {

    static String filename = "SerializeInputCondition"

    public static boolean save(TerminalThread terminalThread, Map parameterMap) {
        InputCondition inputCondition = new InputCondition()

        // Both keys are cast straight to int with no default, so each must be present as a number.
        inputCondition.setChiploxInputConditionEnum((int) parameterMap.get("chiploxInputConditionEnum"))
        inputCondition.setChiploxActionEnum((int) parameterMap.get("chiploxActionEnum"))

        terminalThread.addInputCondition(inputCondition)

        return true
    }
}
