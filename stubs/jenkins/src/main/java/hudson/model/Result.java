/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** The outcome of a finished build, best first. */
public enum Result {
    SUCCESS(BallColor.BLUE),
    UNSTABLE(BallColor.YELLOW),
    FAILURE(BallColor.RED),
    NOT_BUILT(BallColor.NOTBUILT),
    ABORTED(BallColor.ABORTED);

    /** The ball shown for a job whose last build ended so. */
    public final BallColor color;

    Result(BallColor color) {
        this.color = color;
    }

    public boolean isBetterOrEqualTo(Result other) {
        return ordinal() <= other.ordinal();
    }
}
