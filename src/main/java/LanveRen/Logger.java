package LanveRen;

import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Writes log lines of a level up to its verbosity (1 = errors, higher = more detail) to a stream,
 * each as "[category] message".
 */
public class Logger {
    private final int verbosity;
    private final PrintStream out;

    public Logger(int verbosity, PrintStream out) {
        this.verbosity = verbosity;
        this.out = out;
    }

    public void log(int level, String category, String message) {
        if (level <= verbosity) {
            out.println("[" + category + "] " + message);
        }
    }

    public void log(int level, String category, Exception ex) {
        log(level, category, ex.toString());
    }

    /** The message is format with {0} replaced by arg. */
    public void log(int level, String category, String format, Object arg) {
        log(level, category, MessageFormat.format(format, arg));
    }
}
