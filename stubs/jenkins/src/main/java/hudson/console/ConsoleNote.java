/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.console;

import java.util.regex.Pattern;

/** Markup embedded in console logs, hidden from readers. */
public abstract class ConsoleNote {

    /** A note: ESC[8m, "ha:", the encoded note, then ESC[0m. */
    private static final Pattern NOTE = Pattern.compile("\u001B\\[8mha:.*?\u001B\\[0m");

    /** The line with every embedded note removed. */
    public static String removeNotes(String line) {
        return NOTE.matcher(line).replaceAll("");
    }
}
