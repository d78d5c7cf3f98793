/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** The outcome of checking a form field: a kind and an optional message. */
public class FormValidation extends IOException implements HttpResponse {

    private static final long serialVersionUID = 1L;

    /** How bad it is. */
    public enum Kind {
        OK,
        WARNING,
        ERROR
    }

    public final Kind kind;

    private FormValidation(Kind kind, @CheckForNull String message) {
        super(message);
        this.kind = kind;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    /**
     * These keep the message as given; in Jenkins ok, warning and error escape it for HTML.
     */
    public static FormValidation ok(String message) {
        return new FormValidation(Kind.OK, message);
    }

    public static FormValidation warning(String message) {
        return new FormValidation(Kind.WARNING, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    /** Writes 200 with {@code {"kind":…, "message":…}}; the stand-in has no HTML rendering. */
    @Override
    public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) {
        rsp.setStatus(200);
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.getWriter().print(new JSONObject().element("kind", kind.name()).element("message", getMessage()));
    }
}
