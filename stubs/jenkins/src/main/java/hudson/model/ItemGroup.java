/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import java.util.Collection;

/**
 * A container of items: the root or a folder.
 *
 * @param <T> the item type
 */
public interface ItemGroup<T extends Item> {

    /** Empty for the root. */
    String getFullName();

    /** Empty for the root. */
    String getFullDisplayName();

    /** Empty for the root, else ending in a slash. */
    String getUrl();

    Collection<T> getItems();
}
