/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** Something stored with a user; added with {@link User#addProperty(UserProperty)}. */
public abstract class UserProperty {

    /** The user holding this property, set when it is added. */
    protected transient User user;
}
