/* Stand-in for the Git plugin, used to build and run this plugin outside Jenkins. */
package hudson.plugins.git;

import hudson.scm.SCM;

/** A checkout from one Git repository. */
public class GitSCM extends SCM {

    private final String url;

    public GitSCM(String url) {
        this.url = url;
    }

    @Override
    public String getKey() {
        return "git " + url;
    }
}
