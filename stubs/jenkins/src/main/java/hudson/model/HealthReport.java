/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** How healthy a job is, as a score out of 100 with a description. */
public class HealthReport {

    private final int score;
    private final String description;

    public HealthReport(int score, String description) {
        this.score = score;
        this.description = description;
    }

    public int getScore() {
        return score;
    }

    public String getDescription() {
        return description;
    }
}
