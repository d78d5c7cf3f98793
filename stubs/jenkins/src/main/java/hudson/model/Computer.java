/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** The running side of a node: online or not, and how many executors are busy. */
public class Computer {

    private final Node node;
    private final boolean online;
    private final int busy;

    public Computer(Node node, boolean online, int busy) {
        this.node = node;
        this.online = online;
        this.busy = busy;
    }

    public String getDisplayName() {
        return node.getNodeName().isEmpty() ? "Built-In Node" : node.getNodeName();
    }

    public boolean isOnline() {
        return online;
    }

    public int countExecutors() {
        return node.getNumExecutors();
    }

    /**
     * This is a fixed count given to the constructor, whereas Jenkins counts the executors that
     * are running work right now.
     */
    public int countBusy() {
        return busy;
    }

    @CheckForNull
    public Node getNode() {
        return node;
    }
}
