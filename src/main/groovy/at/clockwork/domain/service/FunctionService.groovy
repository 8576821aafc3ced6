/*
 * Builds a Function from two integer enum codes in a map and hands it to the terminal thread; save
 * always returns true.
 */
package at.clockwork.domain.service

import at.clockwork.domain.Function
import at.clockwork.thread.TerminalThread

class FunctionService extends BaseDataService {
    static String filename = 'SerializeFunction'

    def public static boolean save(TerminalThread terminalThread, Map data){
        Function function = new Function()
        function.setChiploxFunctionEnum((int) data.get('chiploxFunctionEnum'))
        function.setChiploxActionEnum((int) data.get('chiploxActionEnum'))
        terminalThread.addFunction(function)

        return true
    }

}
