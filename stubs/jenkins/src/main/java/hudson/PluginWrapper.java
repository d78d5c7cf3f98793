/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson;

/** One installed plugin. */
public class PluginWrapper {

    private final String shortName;
    private final String version;
    private final boolean active;
    private final boolean hasUpdate;

    public PluginWrapper(String shortName, String version, boolean active, boolean hasUpdate) {
        this.shortName = shortName;
        this.version = version;
        this.active = active;
        this.hasUpdate = hasUpdate;
    }

    public String getShortName() {
        return shortName;
    }

    public String getVersion() {
        return version;
    }

    public boolean isActive() {
        return active;
    }

    /** Whether the update center offers a newer version. */
    public boolean hasUpdate() {
        return hasUpdate;
    }
}
