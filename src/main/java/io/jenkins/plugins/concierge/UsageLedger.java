/*
 * Keeps a persisted tally of assistant usage keyed by month and then by user, using
 * GlobalConfiguration's load and save. record creates the month and user buckets on demand and
 * adds one question into an Entry, then saves; the reading methods hand out copies or freshly
 * summed totals, so callers never hold the live maps. Every method that touches the map is
 * synchronized on the single instance, so a record and a read cannot interleave.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jenkins.model.GlobalConfiguration;

/**
 * What the assistant's questions used, per month ({@code yyyy-MM}) and user: questions, tokens and
 * cost, with the part paid with users' own keys kept apart from what the instance's key paid.
 *
 * <p>Saved after every question, like {@link ConciergeConfiguration}; it has no configuration page.
 */
@Extension
public class UsageLedger extends GlobalConfiguration {

    /** Month, then user id, then what that user used that month. Null until something is recorded. */
    private Map<String, Map<String, Entry>> months;

    public UsageLedger() {
        // Restores the saved usage, if any, as soon as the extension is created.
        load();
    }

    /** The single ledger. Never null. */
    @NonNull
    public static UsageLedger get() {
        return GlobalConfiguration.all().getInstance(UsageLedger.class);
    }

    @Override
    @CheckForNull
    public String getGlobalConfigPage() {
        // Shown on the usage page, not on the Configure System page.
        return null;
    }

    /** @return the current month as {@code yyyy-MM}, in the controller's time zone */
    @NonNull
    public static String currentMonth() {
        // YearMonth.toString gives a four-digit year, a hyphen and a two-digit month, the key
        // format used throughout.
        return YearMonth.now().toString();
    }

    /**
     * Adds one question to the current month.
     *
     * @param cost what it cost in dollars, or {@code null} when no price applies
     * @param ownKey whether it was paid with the user's own key
     */
    public synchronized void record(
            @NonNull String user, long inputTokens, long outputTokens, @CheckForNull BigDecimal cost, boolean ownKey) {
        // Created on the first record, so a ledger with no usage keeps a null map; a TreeMap keeps
        // the months in key order.
        if (months == null) {
            months = new TreeMap<>();
        }
        // A user new to the month is appended, so each month's users stay in the order they first
        // asked.
        Entry entry = months.computeIfAbsent(currentMonth(), m -> new LinkedHashMap<>())
                .computeIfAbsent(user, u -> new Entry());
        // Every call counts one question; a null cost adds zero but the tokens still count, and
        // with ownKey the same amount also goes into the own-key share.
        entry.add(1, inputTokens, outputTokens, cost == null ? BigDecimal.ZERO : cost, ownKey);
        // Saved inside the lock, so what is written already includes this question before any
        // other record can change the map.
        save();
    }

    /** @return this month's cost paid with the instance's key, that is without users' own keys */
    @NonNull
    public synchronized BigDecimal instanceCostThisMonth() {
        Entry total = total(currentMonth());
        // Example: a month costing 3.00 in all, of which own keys paid 1.25, leaves 1.75 paid with
        // the instance's key.
        return total.getCost().subtract(total.getOwnKeyCost());
    }

    /**
     * @param month a month as {@code yyyy-MM}
     * @return a copy of each user's usage that month, in the order they first asked
     */
    @NonNull
    public synchronized Map<String, Entry> month(@NonNull String month) {
        Map<String, Entry> out = new LinkedHashMap<>();
        // An unknown month or an empty ledger gives an empty map rather than null.
        Map<String, Entry> users = months == null ? null : months.get(month);
        if (users != null) {
            users.forEach((user, entry) -> out.put(user, entry.copy()));
        }
        return out;
    }

    /**
     * @param month a month as {@code yyyy-MM}
     * @return the usage of all users that month; all zero when nothing was recorded
     */
    @NonNull
    public synchronized Entry total(@NonNull String month) {
        Entry total = new Entry();
        // Sums the copies from month(), reusing its null handling; synchronized is reentrant, so
        // calling it while already holding the lock does not block.
        for (Entry entry : month(month).values()) {
            total.add(entry);
        }
        return total;
    }

    /** @return every month with recorded usage, newest first */
    @NonNull
    public synchronized List<String> months() {
        List<String> out = new ArrayList<>();
        if (months != null) {
            // yyyy-MM sorts by time as text.
            out.addAll(new TreeMap<>(months).descendingKeySet());
        }
        return out;
    }

    /** What one user, or everybody, used in one month. */
    public static final class Entry {
        private long questions;
        private long inputTokens;
        private long outputTokens;
        @CheckForNull private BigDecimal cost;
        @CheckForNull private BigDecimal ownKeyCost;

        Entry() {}

        /** @return how many questions were asked */
        public long getQuestions() {
            return questions;
        }

        public long getInputTokens() {
            return inputTokens;
        }

        public long getOutputTokens() {
            return outputTokens;
        }

        /** @return the whole cost in dollars, own keys included; never null */
        @NonNull
        public BigDecimal getCost() {
            return cost == null ? BigDecimal.ZERO : cost;
        }

        /** @return the part of {@link #getCost()} paid with users' own keys; never null */
        @NonNull
        public BigDecimal getOwnKeyCost() {
            return ownKeyCost == null ? BigDecimal.ZERO : ownKeyCost;
        }

        /**
         * Both cost fields are read through their getters, so a null field counts as zero;
         * ownKeyCost stays null until an own-key amount arrives, and getOwnKeyCost reports zero
         * until then.
         */
        private void add(long questions, long in, long out, BigDecimal amount, boolean ownKey) {
            this.questions += questions;
            this.inputTokens += in;
            this.outputTokens += out;
            this.cost = getCost().add(amount);
            if (ownKey) {
                this.ownKeyCost = getOwnKeyCost().add(amount);
            }
        }

        private void add(Entry other) {
            // ownKey is false so the other entry's cost is added once; its own-key share is then
            // added on its own, whereas passing true would count its whole cost as own-key.
            add(other.questions, other.inputTokens, other.outputTokens, other.getCost(), false);
            this.ownKeyCost = getOwnKeyCost().add(other.getOwnKeyCost());
        }

        /**
         * A fresh Entry with this one added in, so null costs come out as zero; BigDecimal is
         * immutable, so later adds to either entry leave the other unchanged.
         */
        private Entry copy() {
            Entry copy = new Entry();
            copy.add(this);
            return copy;
        }
    }
}
