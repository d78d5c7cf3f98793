/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** The status ball of a job; each color has an animated variant shown while building. */
public enum BallColor {
    RED, RED_ANIME,
    YELLOW, YELLOW_ANIME,
    BLUE, BLUE_ANIME,
    GREY, GREY_ANIME,
    DISABLED, DISABLED_ANIME,
    ABORTED, ABORTED_ANIME,
    NOTBUILT, NOTBUILT_ANIME;

    public boolean isAnimated() {
        return name().endsWith("_ANIME");
    }

    /** The plain color of an animated variant; a plain color itself. */
    public BallColor noAnime() {
        return isAnimated() ? valueOf(name().substring(0, name().length() - "_ANIME".length())) : this;
    }

    /** The animated variant of this color. */
    public BallColor anime() {
        return isAnimated() ? this : valueOf(name() + "_ANIME");
    }
}
