package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.StaplerProxy;

/**
 * Administrator-only token usage and budget page. The numbers come from
 * {@link UsageLedger}.
 */
public class UsagePage implements StaplerProxy {

    @Override
    public Object getTarget() {
        // Every view request goes through this check, so only administrators reach the page's
        // getters.
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        return this;
    }

    public String getDisplayName() {
        return Messages.UsagePage_DisplayName();
    }

    @NonNull
    public String getMonth() {
        return UsageLedger.currentMonth();
    }

    /** Current month, most expensive users first. */
    @NonNull
    public List<Row> getRows() {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, UsageLedger.Entry> e
                : UsageLedger.get().month(getMonth()).entrySet()) {
            rows.add(new Row(e.getKey(), e.getValue()));
        }
        // Sorts by descending cost; users with equal cost keep the ledger's order because
        // List.sort is stable.
        rows.sort((a, b) -> b.entry().getCost().compareTo(a.entry().getCost()));
        return rows;
    }

    @NonNull
    public UsageLedger.Entry getTotal() {
        return UsageLedger.get().total(getMonth());
    }

    /** Totals of all months other than the current one. */
    @NonNull
    public List<Row> getHistory() {
        List<Row> rows = new ArrayList<>();
        for (String month : UsageLedger.get().months()) {
            // The current month is skipped here because getRows and getTotal already show it.
            if (!month.equals(getMonth())) {
                rows.add(new Row(month, UsageLedger.get().total(month)));
            }
        }
        return rows;
    }

    @CheckForNull
    public String getBudget() {
        BigDecimal budget = AssistantConfiguration.get().getBudget();
        // Returns null when no budget is set, so the view can tell an absent budget from a zero
        // one.
        return budget == null ? null : ModelPrice.dollars(budget);
    }

    /** Budget consumed this month, percent, -1 when no budget is set. */
    public int getBudgetPercent() {
        BigDecimal budget = AssistantConfiguration.get().getBudget();
        if (budget == null) {
            return -1;
        }
        BigDecimal used = getTotal().getCost().multiply(BigDecimal.valueOf(100L));
        // The cost is scaled by 100 before dividing so the truncated quotient is a whole percent,
        // e.g. 7.50 spent of a 20 budget gives 750 / 20 = 37. The result is capped at 100 once
        // spending passes the budget.
        return Math.min(100, used.divide(budget, 0, RoundingMode.DOWN).intValue());
    }

    /** The applying price and where it came from; null when none is set. */
    @CheckForNull
    public String getPrice() {
        ModelPrice price = AssistantConfiguration.get().getPrice();
        // Returns null rather than an empty string when no price is configured.
        return price == null ? null
                : price.describe() + " (" + price.source() + ")";
    }

    @NonNull
    public String getModel() {
        return AssistantConfiguration.get().getProvider().getDisplayName()
                + " / " + AssistantConfiguration.get().getModel();
    }

    /** One usage row (a user or a month), cost pre-formatted for the view. */
    public record Row(String name, UsageLedger.Entry entry) {
        public String getName() {
            return name;
        }

        public UsageLedger.Entry getEntry() {
            return entry;
        }

        /**
         * Formats the cost with the same dollar formatting as money and getBudget, so all amounts
         * on the page match.
         */
        public String getCost() {
            return ModelPrice.dollars(entry.getCost());
        }
    }

    public String money(BigDecimal value) {
        return ModelPrice.dollars(value);
    }
}
