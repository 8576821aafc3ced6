// Stand-in for the maker's utility library (not served by any registry): log lines to stdout or
// appended to a file.
package at.clockwork.utility

class Log {
    static synchronized void printToStdout(Object text) {
        println text
    }

    static synchronized void printToFile(Object text, String filename) {
        File file = new File(filename)
        file.parentFile?.mkdirs()
        file << "${text}\n"
    }
}
