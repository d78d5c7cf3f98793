/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The installed plugins. */
public class PluginManager {

    private final List<PluginWrapper> plugins = new CopyOnWriteArrayList<>();

    /** The installed plugins; the list is live, so an instance description adds to it. */
    public List<PluginWrapper> getPlugins() {
        return plugins;
    }
}
