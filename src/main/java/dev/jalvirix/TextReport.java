/*
 * Renders an analysis as plain text: a header with the table count and gate, then one line per
 * ignored or over-gate table with its path, finding and any baseline verdict. finding is shared
 * with the GitHub report, so both word a table the same way. failureParts summarises which failing
 * verdicts hit which tables.
 */
package dev.jalvirix;

import dev.jalvirix.Analysis.GateValidation;
import dev.jalvirix.Analysis.Table;
import java.util.ArrayList;
import java.util.List;

/** The plain-text report of an analysis. */
public final class TextReport {
    private TextReport() {}

    /**
     * failOnDegraded only changes the DEGRADED label; the analysis decides which tables are
     * listed.
     */
    public static String render(Analysis analysis, boolean failOnDegraded) {
        StringBuilder out = new StringBuilder(String.format("jalvirix: %d table(s) analyzed, gate %d B/row%n",
            analysis.tables().size(), analysis.failOver()));
        for (Table table : analysis.tables()) {
            if (!analysis.reported(table)) continue;
            GateVerdict verdict = analysis.verdict(table);
            // A bracketed verdict appears only with a baseline and an over-gate table, and
            // DEGRADED also says whether it fails the build.
            out.append("  ").append(table.path()).append(": ").append(finding(table)).append(verdict == null ? ""
                : " [" + verdict + (verdict != GateVerdict.DEGRADED ? "" : failOnDegraded ? ", fails the build"
                : ", advisory") + "]").append('\n');
        }
        return out.toString();
    }

    /** A table ignored or over the gate, in one line. */
    static String finding(Table table) {
        return table.name() + ": " + (table.ignored() ? "ignored, unknown type(s) " + String.join(", ",
            table.unknownTypes()) + "; map them in jalvirix.assumeTypes" : table.avoidableBytesPerRow()
            + " B/row avoidable padding; suggested order: " + String.join(", ", table.bestOrder()));
    }

    /** The verdicts that fail the gate, with their tables. */
    public static String failureParts(GateValidation validation) {
        List<String> parts = new ArrayList<>();
        // Iterating the enum fixes the order NEW, REGRESSED, DEGRADED. RATCHET_OPPORTUNITY and
        // BASELINED never fail, so the default branch only labels DEGRADED, and only under
        // failOnDegraded.
        for (GateVerdict verdict : GateVerdict.values()) {
            List<String> tables = validation.verdicts().entrySet().stream()
                .filter(e -> e.getValue() == verdict && validation.fails(verdict)).map(e -> e.getKey()).toList();
            if (tables.isEmpty()) continue;
            parts.add(switch (verdict) {
                case NEW -> "new over the gate";
                case REGRESSED -> "regressed past the baseline";
                default -> "degraded (columns changed at equal waste)";
            } + ": " + String.join(", ", tables));
        }
        return String.join("; ", parts);
    }
}
