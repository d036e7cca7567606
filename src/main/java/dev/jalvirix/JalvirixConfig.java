/*
 * Carries the settings of one analysis, built through a fluent builder whose setters return the
 * builder and whose build puts the current values into the record.
 */
package dev.jalvirix;

import java.util.Map;

/** The settings of one analysis; the baseline is null when none was set. */
public record JalvirixConfig(int failOver, Map<String, String> assumeTypes, String parser, boolean failOnDegraded,
                             Baseline baseline) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Defaults are a gate of 0 B/row, so any avoidable padding is over; no assumed types; the
         * sqlparser parser; degraded tables not failing; and no baseline.
         */
        private int failOver;
        private Map<String, String> assumeTypes = Map.of();
        private String parser = "sqlparser";
        private boolean failOnDegraded;
        private Baseline baseline;

        public Builder failOver(int failOver) { this.failOver = failOver; return this; }
        public Builder assumeTypes(Map<String, String> assumeTypes) { this.assumeTypes = assumeTypes; return this; }
        public Builder parser(String parser) { this.parser = parser; return this; }
        public Builder failOnDegraded(boolean failOnDegraded) { this.failOnDegraded = failOnDegraded; return this; }
        public Builder baseline(Baseline baseline) { this.baseline = baseline; return this; }
        public JalvirixConfig build() {
            return new JalvirixConfig(failOver, assumeTypes, parser, failOnDegraded, baseline);
        }
    }
}
