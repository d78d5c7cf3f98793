/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;

/** A secret string; the stand-in keeps it in plain text. */
public final class Secret implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    /** Null becomes the empty secret. */
    public static Secret fromString(@CheckForNull String data) {
        // Jenkins first tries decrypting the text; here it stays plain.
        return new Secret(data == null ? "" : data);
    }

    public String getPlainText() {
        return value;
    }
}
