/* Stand-in for Stapler, used to build and run this plugin outside Jenkins. */
package org.kohsuke.stapler;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP response collected in memory, for the host to send and for tests to read. */
public class StaplerResponse2 {

    private int status = 200;
    @CheckForNull
    private String contentType;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final StringWriter body = new StringWriter();
    private final PrintWriter writer = new PrintWriter(body);

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @CheckForNull
    public String getContentType() {
        return contentType;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @CheckForNull
    public String getHeader(String name) {
        return headers.get(name);
    }

    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    public PrintWriter getWriter() {
        return writer;
    }

    /** 302 to the location, as given. */
    public void sendRedirect(String location) {
        // Records only status and Location; a servlet sendRedirect also clears the buffer and
        // commits the response, whereas here the body stays writable.
        status = 302;
        headers.put("Location", location);
    }

    /** What was written so far. */
    public String getBody() {
        writer.flush();
        return body.toString();
    }
}
