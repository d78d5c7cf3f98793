/* Part of the stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package standin;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.SystemCredentialsProvider;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.PluginWrapper;
import hudson.model.AbstractItem;
import hudson.model.BooleanParameterDefinition;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.ChoiceParameterDefinition;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.ItemGroup;
import hudson.model.Node;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.PasswordParameterDefinition;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.SimpleParameterDefinition;
import hudson.model.StringParameterDefinition;
import hudson.model.StringParameterValue;
import hudson.model.TopLevelItem;
import hudson.model.User;
import hudson.plugins.git.GitSCM;
import hudson.scm.ChangeLogSet;
import hudson.security.Permission;
import hudson.triggers.TimerTrigger;
import hudson.util.Secret;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;

/**
 * Boots a fresh instance from an instance description (see the README) and picks the user a
 * thread acts for.
 */
public final class Instance {

    private static final long MINUTE = 60_000L;

    private Instance() {}

    /** Boots a fresh instance from the description file and returns it. */
    public static Jenkins load(Path description) throws IOException {
        return boot(JSONObject.fromObject(Files.readString(description, StandardCharsets.UTF_8)));
    }

    /**
     * Boots a fresh instance (initializers and extensions found with the thread's class loader),
     * adds what the description holds and returns it. The thread then acts for anonymous.
     */
    public static Jenkins boot(JSONObject description) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Jenkins jenkins = new Jenkins(loader != null ? loader : Instance.class.getClassLoader());
        long now = System.currentTimeMillis();
        for (JSONObject u : objects(description, "users")) {
            User user = User.getById(u.getString("id"), true);
            user.setFullName(u.optString("fullName", null));
            for (String id : strings(u, "permissions")) {
                Permission permission = Permission.fromId(id);
                if (permission == null) {
                    throw new IllegalArgumentException("Unknown permission " + id);
                }
                user.grant(permission);
            }
        }
        addItems(jenkins, description, now);
        for (JSONObject agent : objects(description, "agents")) {
            jenkins.addNode(new Node(agent.getString("name"), agent.optInt("executors", 1), agent.optString("labels", "")),
                    agent.optBoolean("online", true), agent.optInt("busy", 0));
        }
        for (JSONObject plugin : objects(description, "plugins")) {
            jenkins.getPluginManager().getPlugins().add(new PluginWrapper(plugin.getString("id"), plugin.getString("version"),
                    plugin.optBoolean("active", true), plugin.optBoolean("update", false)));
        }
        for (JSONObject credential : objects(description, "credentials")) {
            SystemCredentialsProvider.getInstance().getCredentials().add(new StringCredentialsImpl(credential.getString("id"),
                    credential.optString("description", ""), Secret.fromString(credential.getString("secret"))));
        }
        for (JSONObject queued : objects(description, "queue")) {
            String name = queued.getString("job");
            Queue.Task task = jenkins.getAllItems(FreeStyleProject.class).stream()
                    .filter(job -> job.getFullName().equals(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No job " + name + " to queue"));
            Queue.getInstance().schedule(task, queued.optString("why", "Waiting for next available executor"),
                    now - queued.optLong("minutesAgo", 0) * MINUTE);
        }
        return jenkins;
    }

    /**
     * Makes the user the one this thread acts for.
     *
     * @param userId the user's id, or null for anonymous
     * @throws IllegalArgumentException for an unknown user
     */
    public static void as(@CheckForNull String userId) {
        User user = userId == null ? null : User.getById(userId, false);
        if (userId != null && user == null) {
            throw new IllegalArgumentException("Unknown user " + userId);
        }
        User.setCurrent(user);
    }

    private static void addItems(ItemGroup<?> parent, JSONObject description, long now) {
        for (JSONObject d : objects(description, "items")) {
            AbstractItem item;
            if (d.has("folder")) {
                Folder folder = create(parent, Folder.class, d.getString("folder"));
                addItems(folder, d, now);
                item = folder;
            } else {
                FreeStyleProject job = create(parent, FreeStyleProject.class, d.getString("job"));
                configure(job, d, now);
                item = job;
            }
            item.setDisplayName(d.optString("displayName", null));
            item.setDescription(d.optString("description", null));
            if (d.has("readers")) {
                item.setReaders(strings(d, "readers"));
            }
        }
    }

    private static <T extends TopLevelItem> T create(ItemGroup<?> parent, Class<T> type, String name) {
        return parent instanceof Folder folder ? folder.createProject(type, name) : Jenkins.get().createProject(type, name);
    }

    private static void configure(FreeStyleProject job, JSONObject d, long now) {
        job.makeDisabled(d.optBoolean("disabled", false));
        List<ParameterDefinition> definitions = new ArrayList<>();
        for (JSONObject p : objects(d, "parameters")) {
            String name = p.getString("name");
            String help = p.optString("description", null);
            definitions.add(switch (p.getString("type")) {
                case "string" -> new StringParameterDefinition(name, p.has("default") ? p.getString("default") : null, help);
                case "choice" -> new ChoiceParameterDefinition(name, strings(p, "choices").toArray(new String[0]), help);
                case "boolean" -> new BooleanParameterDefinition(name, p.optBoolean("default", false), help);
                case "password" -> new PasswordParameterDefinition(name, p.optString("default", ""), help);
                default -> throw new IllegalArgumentException("Unknown parameter type " + p.getString("type"));
            });
        }
        if (!definitions.isEmpty()) {
            job.addProperty(new ParametersDefinitionProperty(definitions));
        }
        if (d.has("timer")) {
            job.addTrigger(new TimerTrigger(d.getString("timer")));
        }
        if (d.has("scm")) {
            job.setScm(new GitSCM(d.getString("scm")));
        }
        for (JSONObject b : objects(d, "builds")) {
            Result result = b.has("result") ? Result.valueOf(b.getString("result")) : null;
            FreeStyleBuild build = job.addBuild(result, now - b.optLong("minutesAgo", 0) * MINUTE,
                    b.optLong("seconds", 0) * 1000, String.join("\n", strings(b, "log")) + "\n");
            String cause = b.optString("cause", null);
            if (cause != null) {
                build.addAction(new CauseAction(
                        cause.equals("timer") ? new TimerTrigger.TimerTriggerCause() : new Cause.UserIdCause(cause)));
            }
            JSONObject parameters = b.optJSONObject("parameters");
            if (parameters != null && !parameters.isEmpty()) {
                ParametersDefinitionProperty property = job.getProperty(ParametersDefinitionProperty.class);
                List<ParameterValue> values = new ArrayList<>();
                for (Object key : parameters.keySet()) {
                    String name = (String) key;
                    String value = parameters.getString(name);
                    ParameterDefinition definition = property == null ? null : property.getParameterDefinition(name);
                    values.add(definition instanceof SimpleParameterDefinition simple
                            ? simple.createValue(value)
                            : new StringParameterValue(name, value));
                }
                build.addAction(new ParametersAction(values));
            }
            List<ChangeLogSet.Entry> changes = new ArrayList<>();
            for (JSONObject c : objects(b, "changes")) {
                changes.add(new ChangeLogSet.Entry(
                        c.getString("commit"), User.getById(c.getString("author"), true), c.getString("message")));
            }
            if (!changes.isEmpty()) {
                build.getChangeSets().add(new ChangeLogSet<>(changes));
            }
        }
    }

    private static List<JSONObject> objects(JSONObject o, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        if (array != null) {
            for (Object element : array) {
                out.add((JSONObject) element);
            }
        }
        return out;
    }

    private static List<String> strings(JSONObject o, String key) {
        List<String> out = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        if (array != null) {
            for (Object element : array) {
                out.add(String.valueOf(element));
            }
        }
        return out;
    }
}
