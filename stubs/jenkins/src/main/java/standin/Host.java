/* Part of the stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.ExtensionList;
import hudson.model.Descriptor;
import hudson.model.RootAction;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerProxy;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.verb.GET;
import org.kohsuke.stapler.verb.POST;
import org.springframework.security.access.AccessDeniedException;

/**
 * Boots an instance from a description and serves its URLs on 127.0.0.1 the way Stapler maps
 * them: {@code standin.Host <instance-description.json> <port>}. See the README.
 */
public final class Host {

    private static final String TEXT = "text/plain;charset=UTF-8";

    /** Sessions by id, for the JSESSIONID cookie. */
    private final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();

    private Host() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: standin.Host <instance-description.json> <port>");
            System.exit(2);
        }
        Instance.load(Path.of(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", new Host()::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
    }

    /** Signs the caller in by the HTTP Basic user name (no password check), serves the request and sends it. */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = userName(exchange.getRequestHeaders().getFirst("Authorization"));
            if (name != null && User.getById(name, false) == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Jenkins\"");
                send(exchange, 401, TEXT, "Unknown user " + name);
                return;
            }
            Instance.as(name);
            String id = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
            HttpSession session = id == null ? null : sessions.get(id);
            StaplerRequest2 req = new StaplerRequest2(exchange.getRequestMethod(), parameters(exchange), session);
            StaplerResponse2 rsp = new StaplerResponse2();
            try {
                serve(exchange.getRequestURI().getRawPath(), req, rsp);
            } catch (Exception e) {
                fail(e, req, rsp);
            }
            HttpSession created = req.getSession(false);
            if (created != null && created != session) {
                sessions.put(created.getId(), created);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + created.getId() + "; Path=/; HttpOnly");
            }
            for (String header : rsp.getHeaderNames()) {
                exchange.getResponseHeaders().set(header, rsp.getHeader(header));
            }
            send(exchange, rsp.getStatus(), rsp.getContentType() == null ? TEXT : rsp.getContentType(), rsp.getBody());
        } catch (IOException | RuntimeException e) {
            // Otherwise the server drops the connection without a word.
            e.printStackTrace();
            throw e;
        } finally {
            Instance.as(null);
            exchange.close();
        }
    }

    /**
     * Walks the path from the root: {@code configSubmit}, {@code user/<id>/configSubmit},
     * {@code descriptorByName/<id>/…} or a root action's URL name, then a getter per segment, each
     * object passing through {@link StaplerProxy#getTarget()}; the last segment calls its
     * {@code doX} method when it has one and no trailing slash follows, else the object's page answers.
     */
    private static void serve(String path, StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        String first = segments.isEmpty() ? "" : segments.get(0);
        boolean submit = segments.equals(List.of("configSubmit"))
                || segments.size() == 3 && first.equals("user") && segments.get(2).equals("configSubmit");
        if (submit && !req.getMethod().equals("POST")) {
            rsp.setStatus(405);
        } else if (submit && segments.size() == 1) {
            configSubmit(req, rsp);
        } else if (submit) {
            userConfigSubmit(segments.get(1), req, rsp);
        } else if (segments.isEmpty()) {
            page(Jenkins.get(), req, rsp);
        } else if (first.equals("descriptorByName") && segments.size() > 1) {
            walk(Jenkins.get().getDescriptorByName(segments.get(1)), segments.subList(2, segments.size()), path.endsWith("/"), req, rsp);
        } else {
            Object action = ExtensionList.lookup(RootAction.class).stream()
                    .filter(a -> first.equals(a.getUrlName()))
                    .findFirst()
                    .orElse(null);
            walk(action, segments.subList(1, segments.size()), path.endsWith("/"), req, rsp);
        }
    }

    private static void walk(@CheckForNull Object node, List<String> rest, boolean trailingSlash,
            StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        for (int i = 0; node != null; i++) {
            node = node instanceof StaplerProxy proxy ? proxy.getTarget() : node;
            if (i == rest.size()) {
                page(node, req, rsp);
                return;
            }
            String name = Values.capitalize(rest.get(i));
            Method action = Values.method(node.getClass(), "do" + name, null);
            if (action != null && i == rest.size() - 1 && !trailingSlash) {
                invoke(node, action, req, rsp);
                return;
            }
            Method getter = Values.method(node.getClass(), "get" + name, null);
            // A getter that takes arguments ends the walk in a 404, whereas Stapler would call a
            // getX(String) with the next segment as its argument.
            node = getter == null || getter.getParameterCount() > 0 ? null : call(getter, node);
        }
        HttpResponses.notFound().generateResponse(req, rsp, null);
    }

    /** Views are Jelly, which the stand-in does not render: a GET names the view that would render. */
    private static void page(Object node, StaplerRequest2 req, StaplerResponse2 rsp) {
        if (!req.getMethod().equals("GET")) {
            rsp.setStatus(405);
            return;
        }
        rsp.getWriter().print("index.jelly of " + node.getClass().getName()
                + " would render here; the stand-in does not render Jelly views.\n");
    }

    /**
     * Calls an action method honouring @POST and @GET, binding StaplerRequest2, StaplerResponse2
     * and @QueryParameter arguments, and lets an HttpResponse it returns write itself.
     */
    private static void invoke(Object node, Method action, StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        if (action.isAnnotationPresent(POST.class) && !req.getMethod().equals("POST")
                || action.isAnnotationPresent(GET.class) && !req.getMethod().equals("GET")) {
            rsp.setStatus(405);
            return;
        }
        Object[] arguments = new Object[action.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Parameter parameter = action.getParameters()[i];
            QueryParameter query = parameter.getAnnotation(QueryParameter.class);
            if (parameter.getType() == StaplerRequest2.class) {
                arguments[i] = req;
            } else if (parameter.getType() == StaplerResponse2.class) {
                arguments[i] = rsp;
            } else if (query != null) {
                // Names come from reflection, which yields arg0, arg1 and so on unless the class
                // was compiled with -parameters; Stapler reads them from an index written at
                // compile time.
                String name = query.value().isEmpty() ? parameter.getName() : query.value();
                arguments[i] = Values.convert(req.getParameter(name), parameter.getType());
            }
        }
        Object result = call(action, node, arguments);
        if (result instanceof HttpResponse response) {
            response.generateResponse(req, rsp, node);
        } else if (result != null) {
            rsp.getWriter().print(result);
        }
    }

    /** Calls the method or constructor, letting what it throws through unwrapped. */
    private static Object call(Executable executable, @CheckForNull Object node, Object... arguments) throws Exception {
        try {
            return executable instanceof Method method
                    ? method.invoke(node, arguments)
                    : ((Constructor<?>) executable).newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /** A thrown HttpResponse writes itself; denied access is 403, a refused form 400, anything else 500. */
    private static void fail(Exception e, StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        if (e instanceof HttpResponse response) {
            try {
                response.generateResponse(req, rsp, null);
                return;
            } catch (ServletException again) {
                e = again;
            }
        }
        int status = e instanceof AccessDeniedException ? 403 : e instanceof Descriptor.FormException ? 400 : 500;
        rsp.setStatus(status);
        rsp.setContentType(TEXT);
        rsp.getWriter().print(status == 500 ? e.getClass().getName() : e.getMessage());
    }

    /** Hands the whole form to each global configuration that has a System configuration section. */
    private static void configSubmit(StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        JSONObject json = req.getSubmittedForm();
        for (GlobalConfiguration configuration : GlobalConfiguration.all()) {
            if (configuration.getGlobalConfigPage() != null) {
                // Each configuration gets the whole form, while Jenkins hands each descriptor only
                // the object under its JSON-safe class name.
                configuration.configure(req, json);
            }
        }
        rsp.getWriter().print("Saved.\n");
    }

    /**
     * For the user themself or an administrator: builds each enabled user property whose class
     * name is a key of the form from its {@link DataBoundConstructor}, and adds it to the user.
     */
    private static void userConfigSubmit(String id, StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        User current = User.current();
        if (current == null || !current.getId().equals(id)) {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        }
        User user = User.getById(id, false);
        if (user == null) {
            throw HttpResponses.notFound();
        }
        JSONObject json = req.getSubmittedForm();
        for (UserPropertyDescriptor descriptor : ExtensionList.lookup(UserPropertyDescriptor.class)) {
            // Jenkins keys each property's section as userProperty0, userProperty1 and so on, and
            // reconfigures a property the user already has; here the key is the class name and a
            // new property is built.
            JSONObject form = json.optJSONObject(descriptor.clazz.getName());
            if (!descriptor.isEnabled() || form == null) {
                continue;
            }
            for (Constructor<?> constructor : descriptor.clazz.getConstructors()) {
                if (constructor.isAnnotationPresent(DataBoundConstructor.class)) {
                    Object[] arguments = new Object[constructor.getParameterCount()];
                    for (int i = 0; i < arguments.length; i++) {
                        Parameter parameter = constructor.getParameters()[i];
                        // As with @QueryParameter, names come from reflection and match the form's
                        // keys only when compiled with -parameters; Stapler reads constructor
                        // parameter names from its compile-time index.
                        arguments[i] = Values.convert(form.opt(parameter.getName()), parameter.getType());
                    }
                    // Only the constructor's parameters are bound; Stapler's bindJSON would then
                    // also call the property's @DataBoundSetter setters.
                    user.addProperty((UserProperty) call(constructor, null, arguments));
                }
            }
        }
        rsp.getWriter().print("Saved.\n");
    }

    @CheckForNull
    private static String userName(@CheckForNull String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        String name = credentials.split(":", 2)[0];
        return name.isEmpty() ? null : name;
    }

    @CheckForNull
    private static String cookie(@CheckForNull String header) {
        for (String cookie : header == null ? new String[0] : header.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
                return pair[1];
            }
        }
        return null;
    }

    /** The query string's parameters, then those of a url-encoded form body; the first value of a name wins. */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        for (String encoded : new String[] {exchange.getRequestURI().getRawQuery(),
                type != null && type.startsWith("application/x-www-form-urlencoded") ? body : null}) {
            for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
