/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package jenkins.model;

import com.cloudbees.plugins.credentials.SystemCredentialsProvider;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.ExtensionList;
import hudson.PluginManager;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.model.UpdateCenter;
import hudson.model.User;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.security.access.AccessDeniedException;

/**
 * The running instance: the root of the item tree, the extensions, nodes, plugins and queue.
 * Creating one boots it and makes it the running instance.
 */
public class Jenkins implements ItemGroup<TopLevelItem> {

    /**
     * Ids here start with jenkins.model.Jenkins; in Jenkins these permissions belong to
     * hudson.model.Hudson, such as hudson.model.Hudson.Administer.
     */
    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Jenkins.class, null);
    /** Implies every permission. */
    public static final Permission ADMINISTER = new Permission(PERMISSIONS, "Administer", null, null, PermissionScope.JENKINS);
    public static final Permission READ = new Permission(PERMISSIONS, "Read", null, ADMINISTER, PermissionScope.JENKINS);
    public static final Permission SYSTEM_READ = new Permission(PERMISSIONS, "SystemRead", null, ADMINISTER, PermissionScope.JENKINS);

    @CheckForNull
    private static volatile Jenkins theInstance;

    private final Map<String, TopLevelItem> items = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Object> extensions = new CopyOnWriteArrayList<>();
    private final List<Computer> computers = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final UpdateCenter updateCenter = new UpdateCenter();
    private final Queue queue = new Queue();

    /**
     * Boots a fresh instance and makes it the running one: the built-in node with two executors,
     * then every initializer and every extension listed in the index files that {@code loader}
     * finds, in that order.
     */
    public Jenkins(ClassLoader loader) {
        theInstance = this;
        User.setCurrent(null);
        addNode(new Node("", 2, ""), true, 0);
        extensions.add(new SystemCredentialsProvider());
        try {
            // Run in index order; Jenkins orders initializers by milestone through its reactor.
            for (String entry : index(loader, "hudson.init.Initializer")) {
                int hash = entry.indexOf('#');
                Method method = Class.forName(entry.substring(0, hash), true, loader).getDeclaredMethod(entry.substring(hash + 1));
                method.setAccessible(true);
                method.invoke(null);
            }
            for (String name : index(loader, "hudson.Extension")) {
                Constructor<?> constructor = Class.forName(name, true, loader).getDeclaredConstructor();
                constructor.setAccessible(true);
                extensions.add(constructor.newInstance());
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not boot", e);
        }
    }

    /** The lines of every {@code META-INF/annotations/<annotation>} resource, without repeats. */
    private static Set<String> index(ClassLoader loader, String annotation) throws IOException {
        Set<String> entries = new LinkedHashSet<>();
        Enumeration<URL> resources = loader.getResources("META-INF/annotations/" + annotation);
        while (resources.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(entries::add);
            }
        }
        return entries;
    }

    /**
     * The running instance.
     *
     * @throws IllegalStateException before one is booted
     */
    public static Jenkins get() {
        Jenkins jenkins = theInstance;
        if (jenkins == null) {
            throw new IllegalStateException("Jenkins has not been started");
        }
        return jenkins;
    }

    @CheckForNull
    public static Jenkins getInstanceOrNull() {
        return theInstance;
    }

    // ---- Permissions: those of the current user, anonymous holding none ----

    public boolean hasPermission(Permission permission) {
        // Only this user's grants count here; Jenkins asks the authorization strategy about the
        // current authentication, which may grant anonymous users permissions and grants SYSTEM
        // all.
        User user = User.current();
        return user != null && user.holds(permission);
    }

    /** @throws AccessDeniedException when the current user lacks the permission */
    public void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            User user = User.current();
            throw new AccessDeniedException(
                    (user == null ? "anonymous" : user.getId()) + " is missing the " + permission.getId() + " permission");
        }
    }

    // ---- The item tree ----

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public String getFullDisplayName() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    /** The top-level items, whoever asks. */
    @Override
    public List<TopLevelItem> getItems() {
        // Jenkins, here and in getAllItems, leaves out items the current user cannot read; this
        // stub returns every item.
        synchronized (items) {
            return new ArrayList<>(items.values());
        }
    }

    /** Every item of the type at any depth, parents before children, whoever asks. */
    public <T extends Item> List<T> getAllItems(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(this, type, out);
        return out;
    }

    private static <T extends Item> void collect(ItemGroup<?> group, Class<T> type, List<T> out) {
        for (Item item : group.getItems()) {
            if (type.isInstance(item)) {
                out.add(type.cast(item));
            }
            if (item instanceof ItemGroup<?> inner) {
                collect(inner, type, out);
            }
        }
    }

    /** The item with that full name and type, or null when there is none or the current user cannot read it. */
    @CheckForNull
    public <T extends Item> T getItemByFullName(String fullName, Class<T> type) {
        for (T item : getAllItems(type)) {
            if (item.getFullName().equals(fullName)) {
                // Jenkins throws AccessDeniedException when the user can discover but not read the
                // item; here it is always null.
                return item.hasPermission(Item.READ) ? item : null;
            }
        }
        return null;
    }

    /** Creates a top-level item of the given type, such as a job or a folder. */
    public <T extends TopLevelItem> T createProject(Class<T> type, String name) {
        try {
            // Unlike Jenkins, no Item.CREATE or name check is made; the item is built before the
            // name is tested, so a duplicate still runs its constructor.
            T item = type.getConstructor(ItemGroup.class, String.class).newInstance(this, name);
            if (items.putIfAbsent(name, item) != null) {
                throw new IllegalArgumentException("An item named " + name + " already exists");
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- Extensions ----

    /** The registered extensions of the type, in registration order. */
    public <T> ExtensionList<T> getExtensionList(Class<T> type) {
        // Ordinals are ignored here; Jenkins sorts extensions by ordinal, highest first.
        ExtensionList<T> out = new ExtensionList<>();
        for (Object extension : extensions) {
            if (type.isInstance(extension)) {
                out.add(type.cast(extension));
            }
        }
        return out;
    }

    /** The registered descriptor whose id (the described class's name) is given, or null. */
    @CheckForNull
    public Descriptor getDescriptorByName(String id) {
        for (Descriptor descriptor : getExtensionList(Descriptor.class)) {
            if (descriptor.getId().equals(id)) {
                return descriptor;
            }
        }
        return null;
    }

    // ---- Nodes, plugins, queue ----

    /** Adds a node with its computer; the built-in node is there from the start. */
    public void addNode(Node node, boolean online, int busy) {
        computers.add(new Computer(node, online, busy));
    }

    public Computer[] getComputers() {
        return computers.toArray(new Computer[0]);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public UpdateCenter getUpdateCenter() {
        return updateCenter;
    }

    public Queue getQueue() {
        return queue;
    }
}
