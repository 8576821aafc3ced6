// Stand-in for the maker's utility library (not served by any registry): runs a shell command,
// waits for it and prints and returns its output.
package at.clockwork.utility

class Command {
    String command
    String output
    int exitValue

    Command(String command) {
        this.command = command
    }

    String execute() {
        Process process = ["sh", "-c", command].execute()
        StringBuilder text = new StringBuilder()
        process.waitForProcessOutput(text, text)
        exitValue = process.exitValue()
        output = text.toString()
        println "${command}: ${output.trim()}"
        return output
    }
}
