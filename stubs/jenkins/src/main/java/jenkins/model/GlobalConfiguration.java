/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Descriptor;

/** A section of the System configuration, registered as an extension; describes itself. */
public abstract class GlobalConfiguration extends Descriptor {

    protected GlobalConfiguration() {
        super(null);
    }

    /** Every registered global configuration. */
    public static ExtensionList<GlobalConfiguration> all() {
        return ExtensionList.lookup(GlobalConfiguration.class);
    }
}
