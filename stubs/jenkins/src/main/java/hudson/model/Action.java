/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/**
 * Something attached to a model object. The sidebar members default to null, which keeps an
 * action out of the sidebar and the URL space.
 */
public interface Action {

    default String getIconFileName() {
        return null;
    }

    default String getDisplayName() {
        return null;
    }

    default String getUrlName() {
        return null;
    }
}
