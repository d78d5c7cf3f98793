/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** Why a build started. */
public abstract class Cause {

    /** One line such as "Started by user Ada". */
    public abstract String getShortDescription();

    /** Started by a user. */
    public static class UserIdCause extends Cause {

        @CheckForNull
        private final String userId;

        /** Started by the current user, or by anonymous when nobody is signed in. */
        public UserIdCause() {
            User user = User.current();
            this.userId = user == null ? null : user.getId();
        }

        public UserIdCause(@CheckForNull String userId) {
            this.userId = userId;
        }

        /** The user's display name; the id when the user is unknown. */
        public String getUserName() {
            User user = userId == null ? null : User.getById(userId, false);
            return user != null ? user.getDisplayName() : userId == null ? "anonymous" : userId;
        }

        @Override
        public String getShortDescription() {
            return "Started by user " + getUserName();
        }
    }
}
