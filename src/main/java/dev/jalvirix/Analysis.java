/*
 * Holds the outcome of one analysis: the measured tables, the bytes-per-row gate and, when a
 * baseline was given, each over-gate table's verdict against it. A table is over the gate only
 * when it was measured (not ignored) and its avoidable padding exceeds the gate. It fails only
 * when it is over and, with a baseline, its verdict fails. The text and GitHub reports ask this
 * record which tables to show and with what verdict. rawJson serialises everything with sorted
 * keys.
 */
package dev.jalvirix;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import java.io.IOException;
import java.util.*;

/** The measured tables and, when a baseline was set, its gate validation. */
public record Analysis(List<Table> tables, int failOver, Optional<GateValidation> gate) {
    /** Sorted keys, so that a reviewer can diff it. */
    static final ObjectMapper JSON = JsonMapper.builder().enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .enable(SerializationFeature.INDENT_OUTPUT, SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).build();

    public record Column(String name, String type) {}

    /** An ignored table has a column of unknown layout. */
    public record Table(String name, String path, List<Column> columns, List<String> bestOrder,
                        int avoidableBytesPerRow, boolean ignored, List<String> unknownTypes) {}

    public record GateValidation(Map<String, GateVerdict> verdicts, List<String> orphaned, List<String> expired,
                                 boolean failOnDegraded) {
        public long count(GateVerdict verdict) {
            return verdicts.values().stream().filter(verdict::equals).count();
        }

        /**
         * NEW and REGRESSED always fail and DEGRADED fails only with failOnDegraded;
         * RATCHET_OPPORTUNITY, BASELINED and a null verdict never fail.
         */
        boolean fails(GateVerdict verdict) {
            return verdict == GateVerdict.NEW || verdict == GateVerdict.REGRESSED
                || verdict == GateVerdict.DEGRADED && failOnDegraded;
        }
    }

    /**
     * Strictly greater, so with a gate of 7 a table wasting exactly 7 B/row passes; an ignored
     * table is never over, whatever bytes it records.
     */
    static boolean over(Table table, int failOver) {
        return !table.ignored() && table.avoidableBytesPerRow() > failOver;
    }

    boolean over(Table table) {
        return over(table, failOver);
    }

    /**
     * Ignored tables are reported although they are never over the gate.
     */
    boolean reported(Table table) {
        return table.ignored() || over(table);
    }

    /** Null without a baseline or within the gate. */
    GateVerdict verdict(Table table) {
        return gate.map(validation -> validation.verdicts().get(table.name())).orElse(null);
    }

    boolean fails(Table table) {
        // Without a baseline every table over the gate fails; with one, the verdict decides.
        return over(table) && gate.map(validation -> validation.fails(verdict(table))).orElse(true);
    }

    public boolean gateExceeded() {
        return tables.stream().anyMatch(this::fails);
    }

    public String rawJson() throws IOException {
        // Copied into a TreeMap because the Map.of map cannot take the gate entry added below.
        Map<String, Object> report = new TreeMap<>(Map.of("failOver", failOver, "tables", tables));
        gate.ifPresent(validation -> report.put("gate", validation));
        return JSON.writeValueAsString(report) + "\n";
    }
}
