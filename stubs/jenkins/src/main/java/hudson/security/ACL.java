/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.security;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/** Access control; only the system identity is used here. */
public abstract class ACL {

    /** The identity of Jenkins itself, for lookups that must not depend on who asks. */
    public static final Authentication SYSTEM2 = UsernamePasswordAuthenticationToken.authenticated("SYSTEM", null, List.of());
}
