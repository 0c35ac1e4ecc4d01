/*
 * Writes log lines made of the logger's name, a severity word, three spaces per nest level and the
 * message, plus the exception's text where one is given. MESSAGE lines go to standard output,
 * every other severity to standard error. The nest level is kept per logger and shared by all its
 * callers, so an unpaired incNestLevel indents all later lines.
 */
package ch.tormelia.appserver.util;

/**
 * A named log of the AppServer. Each line carries the logger's name
 * and its severity, and is indented by the current nest level.
 */

public class Logger {

    private String name;
    private int nestLevel = 0;

    public Logger(String name) {
        this.name = name;
    }

    public void setNestLevel(int level) {
        nestLevel = level;
    }

    public int getNestLevel() {
        return nestLevel;
    }

    public void incNestLevel() {
        nestLevel++;
    }

    public void decNestLevel() {
        // Stops at zero so extra decrements never go negative; setNestLevel accepts any value, and
        // a negative one just gives no indent.
        if (nestLevel > 0) nestLevel--;
    }

    public void message(String message) {
        log("MESSAGE", message, null);
    }

    public void warning(String message) {
        log("WARNING", message, null);
    }

    public void error(String message) {
        log("ERROR", message, null);
    }

    public void error(String message, Exception e) {
        log("ERROR", message, e);
    }

    public void syserr(String message) {
        log("SYSERR", message, null);
    }

    public void syserr(String message, Exception e) {
        log("SYSERR", message, e);
    }

    public void security(String message) {
        log("SECURITY", message, null);
    }

    /**
     * The whole line is built before one println writes it, so the parts of a line are not printed
     * separately.
     */
    private synchronized void log(String severity, String message, Exception e) {
        StringBuffer line = new StringBuffer(name + " " + severity + " ");
        for (int i = 0; i < nestLevel; i++) line.append("   ");
        line.append(message);
        if (e != null) line.append(" ").append(e);
        if (severity.equals("MESSAGE")) System.out.println(line);
        else System.err.println(line);
    }
}
