/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.security.Permission;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jenkins.model.Jenkins;

/**
 * A user of the running instance: an id, a full name, the permissions granted to them and their
 * properties. Users live in memory, per running instance.
 */
public class User {

    /**
     * Set through setCurrent here; Jenkins has no setCurrent and finds the user from the thread's
     * Spring Security authentication.
     */
    private static final ThreadLocal<User> CURRENT = new ThreadLocal<>();
    private static final Map<Jenkins, Map<String, User>> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    private final String id;
    @CheckForNull
    private volatile String fullName;
    /**
     * Grants are kept per user here; in Jenkins the authorization strategy decides, and User has
     * no grant or holds.
     */
    private final Set<Permission> granted = ConcurrentHashMap.newKeySet();
    private final List<UserProperty> properties = new CopyOnWriteArrayList<>();

    private User(String id) {
        this.id = id;
    }

    /** The user this thread acts for; null for anonymous. */
    @CheckForNull
    public static User current() {
        return CURRENT.get();
    }

    /** Makes the user the one this thread acts for; null for anonymous. */
    public static void setCurrent(@CheckForNull User user) {
        if (user == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(user);
        }
    }

    /** The user with that id; a new one holding nothing when {@code create} is set and there is none. */
    @CheckForNull
    public static User getById(String id, boolean create) {
        Map<String, User> users = ALL.computeIfAbsent(Jenkins.get(), j -> new ConcurrentHashMap<>());
        return create ? users.computeIfAbsent(id, User::new) : users.get(id);
    }

    public String getId() {
        return id;
    }

    public void setFullName(@CheckForNull String fullName) {
        this.fullName = fullName;
    }

    /** The full name, or the id when there is none. */
    public String getDisplayName() {
        return fullName == null || fullName.isBlank() ? id : fullName;
    }

    /** Grants the permissions to this user everywhere. */
    public void grant(Permission... permissions) {
        granted.addAll(List.of(permissions));
    }

    /**
     * Whether the user was granted the permission or one implying it. Overall/Administer implies
     * every permission.
     */
    public boolean holds(Permission permission) {
        if (granted.contains(Jenkins.ADMINISTER)) {
            return true;
        }
        for (Permission p = permission; p != null; p = p.impliedBy) {
            if (granted.contains(p)) {
                return true;
            }
        }
        return false;
    }

    @CheckForNull
    public <T extends UserProperty> T getProperty(Class<T> type) {
        for (UserProperty property : properties) {
            if (type.isInstance(property)) {
                return type.cast(property);
            }
        }
        return null;
    }

    /** Adds the property, replacing one of the same class, and saves the user. */
    public void addProperty(UserProperty property) throws IOException {
        property.user = this;
        properties.removeIf(p -> p.getClass() == property.getClass());
        properties.add(property);
        save();
    }

    /** Users are kept in memory, so there is nothing to write. */
    public void save() throws IOException {}
}
