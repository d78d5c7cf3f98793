/* Part of the stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package standin;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An HTTP session held in memory: an id and attributes. It never expires. */
public class Session implements HttpSession {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;
    private final long created = System.currentTimeMillis();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile int maxInactiveInterval;

    public Session() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        this.id = HexFormat.of().formatHex(bytes);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getCreationTime() {
        return created;
    }

    @Override
    public long getLastAccessedTime() {
        // Always the creation time, whereas a servlet container moves it forward with each request
        // that uses the session.
        return created;
    }

    /** There is no servlet container. */
    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    /** Null removes the attribute, as in a servlet container. */
    @Override
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public void invalidate() {
        // Only clears the attributes; a servlet container also ends the session, and later calls
        // such as getAttribute on it throw IllegalStateException.
        attributes.clear();
    }

    /** Not tracked: the host hands out the cookie with the response that made the session. */
    @Override
    public boolean isNew() {
        return false;
    }
}
