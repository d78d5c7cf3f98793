/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** A machine that runs builds: the built-in node (named "") or an agent. */
public class Node {

    private final String nodeName;
    private final int numExecutors;
    private final String labelString;

    /**
     * @param nodeName the agent's name, "" for the built-in node
     * @param labelString labels separated by blanks
     */
    public Node(String nodeName, int numExecutors, String labelString) {
        this.nodeName = nodeName;
        this.numExecutors = numExecutors;
        this.labelString = labelString;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getNumExecutors() {
        return numExecutors;
    }

    /** The node's own label ("built-in" for the built-in node), then the configured labels. */
    public Set<Label> getAssignedLabels() {
        Set<Label> labels = new LinkedHashSet<>();
        labels.add(new Label(nodeName.isEmpty() ? "built-in" : nodeName));
        for (String name : labelString.trim().split("\\s+")) {
            if (!name.isEmpty()) {
                // Label has no equals in this stub, so a repeated name gives two entries, whereas
                // Jenkins interns labels and lists each one once.
                labels.add(new Label(name));
            }
        }
        return labels;
    }
}
