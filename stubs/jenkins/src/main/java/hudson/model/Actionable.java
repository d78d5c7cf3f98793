/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A model object carrying actions. */
public abstract class Actionable {

    private final List<Action> actions = new CopyOnWriteArrayList<>();

    /** The attached actions; the list is live. */
    public List<Action> getActions() {
        return actions;
    }

    /**
     * In this stub these are only the attached actions, while Jenkins also adds actions that
     * TransientActionFactory extensions contribute.
     */
    public List<Action> getAllActions() {
        return List.copyOf(actions);
    }

    /** The first attached action of the given type, or null. */
    @CheckForNull
    public <T extends Action> T getAction(Class<T> type) {
        for (Action action : actions) {
            if (type.isInstance(action)) {
                return type.cast(action);
            }
        }
        return null;
    }

    public void addAction(Action action) {
        actions.add(action);
    }
}
