/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** A label assigned to nodes. */
public class Label {

    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
