/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.scm;

import hudson.model.User;

import java.util.Iterator;
import java.util.List;

/**
 * The changes one checkout of a build picked up.
 *
 * @param <T> the entry type
 */
public class ChangeLogSet<T extends ChangeLogSet.Entry> implements Iterable<T> {

    private final List<T> entries;

    /**
     * A concrete list here; Jenkins's class is abstract, built from a build and repository
     * browser, with SCM-specific subclasses.
     */
    public ChangeLogSet(List<T> entries) {
        this.entries = List.copyOf(entries);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }

    /** One commit. */
    public static class Entry {

        private final String commitId;
        private final User author;
        private final String msg;

        public Entry(String commitId, User author, String msg) {
            this.commitId = commitId;
            this.author = author;
            this.msg = msg;
        }

        public String getCommitId() {
            return commitId;
        }

        public User getAuthor() {
            return author;
        }

        public String getMsg() {
            return msg;
        }
    }
}
