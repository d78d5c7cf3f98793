/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jenkins.model.Jenkins;

/** Builds waiting to start. The stand-in starts none, so items stay until the instance goes. */
public class Queue {

    private final List<Item> items = new CopyOnWriteArrayList<>();

    public static Queue getInstance() {
        return Jenkins.get().getQueue();
    }

    /** Oldest first. */
    public Item[] getItems() {
        return items.toArray(new Item[0]);
    }

    /**
     * Puts a task in the queue.
     *
     * @param why what the item waits for
     * @param inQueueSince when it was queued, in epoch milliseconds
     */
    public Item schedule(Task task, String why, long inQueueSince, Action... actions) {
        Item item = new Item(task, why, inQueueSince);
        for (Action action : actions) {
            item.addAction(action);
        }
        // Here every call adds an item, whereas Jenkins folds a task that is already waiting with
        // the same parameters into the existing item instead of queueing it twice.
        items.add(item);
        return item;
    }

    /** Something that can be queued; jobs are tasks. */
    public interface Task {
        String getFullDisplayName();
    }

    /** A task waiting in the queue, with the actions it was queued with. */
    public static class Item extends Actionable {

        public final Task task;
        private final String why;
        private final long inQueueSince;

        Item(Task task, String why, long inQueueSince) {
            this.task = task;
            this.why = why;
            this.inQueueSince = inQueueSince;
        }

        public String getWhy() {
            return why;
        }

        public long getInQueueSince() {
            return inQueueSince;
        }
    }
}
