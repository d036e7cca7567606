/*
 * Freezes known padding debt: for each table over the gate it records the allowed bytes per row
 * and the columns seen then, and reads and writes this as sorted JSON. fromAnalysis builds a fresh
 * freeze, and accept refreshes chosen entries from a newer analysis, each returning a new
 * Baseline. validate judges the current tables against the entries, giving one verdict per
 * over-gate table plus the entries that are orphaned or expired.
 */
package dev.jalvirix;

import dev.jalvirix.Analysis.Column;
import dev.jalvirix.Analysis.GateValidation;
import dev.jalvirix.Analysis.Table;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/** The reviewed freeze of known debt: per table over the gate, its allowance and its columns then. */
public record Baseline(int failOver, Map<String, Entry> tables) {
    public record Entry(int allowance, List<Column> columns) {}

    /**
     * Copying into a TreeMap keeps entries sorted by table name, so written files keep a stable
     * order.
     */
    public Baseline {
        tables = new TreeMap<>(tables);
    }

    public static Baseline read(Path file) throws IOException {
        return Analysis.JSON.readValue(file.toFile(), Baseline.class);
    }

    public void write(Path file) throws IOException {
        Files.writeString(file, Analysis.JSON.writeValueAsString(this) + "\n");
    }

    /**
     * Only tables over the given gate get an entry, so ignored tables never do.
     */
    public static Baseline fromAnalysis(Analysis analysis, int failOver) {
        Map<String, Entry> entries = new TreeMap<>();
        for (Table table : analysis.tables()) {
            if (Analysis.over(table, failOver)) entries.put(table.name(), entry(table));
        }
        return new Baseline(failOver, entries);
    }

    /** Refreshes each named entry, or drops it when its table is within the gate. */
    public Baseline accept(Analysis analysis, List<String> names) {
        Map<String, Entry> entries = new TreeMap<>(tables);
        // Removing first means a named table that is now within the gate, ignored or gone leaves
        // no entry. A table over the analysis's own gate is re-added with its current bytes and
        // columns, while the baseline keeps its own failOver.
        for (String name : names) {
            entries.remove(name);
            for (Table table : analysis.tables()) {
                if (table.name().equals(name) && analysis.over(table)) entries.put(name, entry(table));
            }
        }
        return new Baseline(failOver, entries);
    }

    private static Entry entry(Table table) {
        return new Entry(table.avoidableBytesPerRow(), table.columns());
    }

    GateValidation validate(List<Table> current, int gate, boolean failOnDegraded) {
        Map<String, GateVerdict> verdicts = new TreeMap<>();
        List<String> expired = new ArrayList<>();
        for (Table table : current) {
            Entry entry = tables.get(table.name());
            int avoidable = table.avoidableBytesPerRow();
            if (Analysis.over(table, gate)) {
                // Checked in this order: no entry gives NEW, more bytes than allowed REGRESSED,
                // fewer RATCHET_OPPORTUNITY, and equal bytes with a different column list (names,
                // types or order) DEGRADED; anything else is BASELINED. For example, an allowance
                // of 7 with 13 now gives REGRESSED.
                verdicts.put(table.name(), entry == null ? GateVerdict.NEW
                    : avoidable > entry.allowance() ? GateVerdict.REGRESSED
                    : avoidable < entry.allowance() ? GateVerdict.RATCHET_OPPORTUNITY
                    : !table.columns().equals(entry.columns()) ? GateVerdict.DEGRADED : GateVerdict.BASELINED);
            } else if (entry != null) {
                // A baselined table that is now within the gate, or ignored, counts as expired.
                expired.add(table.name());
            }
        }
        // Orphaned entries name tables absent from the replayed schema, such as dropped ones.
        List<String> orphaned = tables.keySet().stream()
            .filter(name -> current.stream().noneMatch(table -> table.name().equals(name))).toList();
        return new GateValidation(verdicts, orphaned, expired, failOnDegraded);
    }
}
