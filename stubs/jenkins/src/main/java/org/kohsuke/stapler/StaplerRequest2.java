/* Stand-in for Stapler, used to build and run this plugin outside Jenkins. */
package org.kohsuke.stapler;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import net.sf.json.JSONObject;

import standin.Session;
import standin.Values;

/** An HTTP request: its method, its parameters (query string and form body) and its session. */
public class StaplerRequest2 {

    private final String method;
    /**
     * Holds one value per name, whereas a servlet request keeps every value of a repeated
     * parameter for getParameterValues.
     */
    private final Map<String, String> parameters;
    @CheckForNull
    private HttpSession session;

    /**
     * @param method the HTTP method, such as POST
     * @param parameters the request parameters by name
     * @param session the session the request belongs to, or null for none yet
     */
    public StaplerRequest2(String method, Map<String, String> parameters, @CheckForNull HttpSession session) {
        // Stapler's StaplerRequest2 is an interface over HttpServletRequest and has no such
        // constructor; here the request is built by hand from these three values.
        this.method = method;
        this.parameters = Map.copyOf(parameters);
        this.session = session;
    }

    public String getMethod() {
        return method;
    }

    @CheckForNull
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** The session; with {@code create}, a new one is made when there is none. */
    @CheckForNull
    public synchronized HttpSession getSession(boolean create) {
        if (session == null && create) {
            session = new Session();
        }
        return session;
    }

    /**
     * The structured form: the {@code json} parameter, parsed.
     *
     * @throws ServletException when there is none
     */
    public JSONObject getSubmittedForm() throws ServletException {
        String json = getParameter("json");
        if (json == null) {
            throw new ServletException("This page expects a form submission");
        }
        return JSONObject.fromObject(json);
    }

    /**
     * Calls the bean's {@link DataBoundSetter} {@code setX} for each key {@code x} of the form,
     * converting the value to the setter's type. Keys without a setter are ignored.
     */
    public void bindJSON(Object bean, JSONObject json) {
        for (Object key : json.keySet()) {
            String name = (String) key;
            Method setter = Values.method(bean.getClass(), "set" + Values.capitalize(name), DataBoundSetter.class);
            if (setter == null || setter.getParameterCount() != 1) {
                continue;
            }
            try {
                setter.invoke(bean, Values.convert(json.get(name), setter.getParameterTypes()[0]));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            }
        }
    }
}
