/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import java.util.List;

/** The causes of a build or queue item. */
public class CauseAction implements Action {

    private final List<Cause> causes;

    public CauseAction(Cause... causes) {
        this.causes = List.of(causes);
    }

    public List<Cause> getCauses() {
        return causes;
    }
}
