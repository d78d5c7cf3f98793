/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** Describes a kind of {@link UserProperty}; registered as an extension. */
public abstract class UserPropertyDescriptor extends Descriptor {

    protected UserPropertyDescriptor() {
        super();
    }

    /** The property a user gets before configuring it. */
    public abstract UserProperty newInstance(User user);

    /** Whether the property is offered on the user's configure page. */
    public boolean isEnabled() {
        return true;
    }
}
