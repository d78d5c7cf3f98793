/*
 * Keeps, per user id, a queue of the times questions were allowed, and prunes old entries from its
 * front on every call. The map and the queues are touched only inside the synchronized tryAcquire.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Per-user limit on questions over a sliding hour. One instance is shared by all requests.
 */
final class RateLimiter {

    private static final long HOUR_MILLIS = 3_600_000L;

    private final LongSupplier clock;

    /** When each user's questions of the last hour were let through, oldest first. */
    private final Map<String, Deque<Long>> asked = new HashMap<>();

    /** @param clock the time source in milliseconds */
    RateLimiter(@NonNull LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Counts a question for {@code user} if the limit allows it.
     *
     * @param user the user id
     * @param perHour how many questions one user may ask in any hour
     * @return true when the user asked fewer than {@code perHour} questions in the hour before now;
     *     a refused question is not counted
     */
    synchronized boolean tryAcquire(@NonNull String user, int perHour) {
        long now = clock.getAsLong();
        Deque<Long> times = asked.computeIfAbsent(user, u -> new ArrayDeque<>());
        // A question leaves the window exactly one hour after it was asked.
        while (!times.isEmpty() && now - times.peekFirst() >= HOUR_MILLIS) {
            times.pollFirst();
        }
        // A perHour of zero or less refuses every question.
        if (times.size() >= perHour) {
            return false;
        }
        times.addLast(now);
        return true;
    }
}
