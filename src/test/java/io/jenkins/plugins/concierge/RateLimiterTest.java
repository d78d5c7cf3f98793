package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    private static final long HOUR = 3_600_000L;

    @Test
    void countsQuestionsLetThroughInTheLastHour() {
        AtomicLong now = new AtomicLong(0);
        RateLimiter limiter = new RateLimiter(now::get);
        assertTrue(limiter.tryAcquire("dev", 2));
        now.set(1_000);
        assertTrue(limiter.tryAcquire("dev", 2));
        assertFalse(limiter.tryAcquire("dev", 2));
        assertTrue(limiter.tryAcquire("admin", 2));

        now.set(HOUR - 1);
        assertFalse(limiter.tryAcquire("dev", 2));
        now.set(HOUR);
        assertTrue(limiter.tryAcquire("dev", 2));
        assertFalse(limiter.tryAcquire("dev", 2));
        now.set(HOUR + 1_000);
        assertTrue(limiter.tryAcquire("dev", 2));
    }
}
