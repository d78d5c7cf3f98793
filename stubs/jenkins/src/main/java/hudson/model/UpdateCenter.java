/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import hudson.PluginWrapper;

import java.util.List;

import jenkins.model.Jenkins;

/** Where plugin updates come from. */
public class UpdateCenter {

    /** The installed plugins that have an update. */
    public List<PluginWrapper> getUpdates() {
        return Jenkins.get().getPluginManager().getPlugins().stream().filter(PluginWrapper::hasUpdate).toList();
    }
}
