/*
 * Exercises the core analysis through analyzeSources with in-memory migrations. The tests cover
 * padding arithmetic and the suggested order, replay of ALTER and DROP, unknown and assumed types,
 * baseline verdicts and acceptance, and GitHub command output. The analyze helper names its SQL
 * strings V1__m.sql, V2__m.sql and so on, and passes them in the given order.
 */
package dev.jalvirix;

import static org.junit.jupiter.api.Assertions.*;

import dev.jalvirix.Analysis.Column;
import dev.jalvirix.Analysis.Table;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.Test;

class JalvirixTest {
    /**
     * A boolean before a bigint pads 7 bytes in declared order and none as b, a.
     */
    private static final String PADDED = " (a boolean, b bigint);";

    private static Analysis analyze(JalvirixConfig.Builder config, String... migrations) throws Exception {
        List<Jalvirix.Source> sources = new ArrayList<>();
        for (String sql : migrations) sources.add(new Jalvirix.Source("V" + (sources.size() + 1) + "__m.sql", sql));
        return Jalvirix.analyzeSources(sources, config.build());
    }

    @Test
    void paddingAndBestOrder() throws Exception {
        Table t = analyze(JalvirixConfig.builder(), "CREATE TABLE t (f boolean, tags int[], amt numeric(10, 2),"
            + " id bigint, qty smallint, at timestamptz, u uuid, c \"char\");").tables().get(0);
        // f takes byte 0, id needs 7 bytes of padding to reach 8, qty ends at 18 and at needs 6
        // more to reach 24, which makes 13. The arrays and numeric add nothing, and the sorted
        // order pads nothing.
        assertEquals(13, t.avoidableBytesPerRow());
        // Alignment 8, then 2, then 1, then variable length, each group in declared order.
        assertEquals(List.of("id", "at", "qty", "f", "u", "c", "tags", "amt"), t.bestOrder());
    }

    @Test
    void alterReplay() throws Exception {
        Analysis analysis = analyze(JalvirixConfig.builder(), "CREATE TABLE t (a int, b text); CREATE TABLE x (x int);",
            "ALTER TABLE t ADD COLUMN c bigint, DROP COLUMN b, ALTER COLUMN a TYPE smallint, RENAME COLUMN c TO d;"
                + " ALTER TABLE t ALTER COLUMN a SET NOT NULL; ALTER TABLE \"T\" RENAME TO u; DROP TABLE x;");
        // "T" resolves to t, so the rename applies, and x is dropped.
        assertEquals(List.of("u"), analysis.tables().stream().map(Table::name).toList());
        // ADD, DROP, the TYPE change and RENAME apply in order, while SET NOT NULL changes
        // nothing.
        assertEquals(List.of(new Column("a", "smallint"), new Column("d", "bigint")), analysis.tables().get(0).columns());
    }

    @Test
    void unknownAndAssumedTypes() throws Exception {
        String sql = "CREATE TABLE t (m \"Mood\", b bigint);";
        // The quoted type is lowercased and unquoted.
        assertEquals(List.of("mood"), analyze(JalvirixConfig.builder(), sql).tables().get(0).unknownTypes());
        // Mapped to int4, m pads 4 bytes before b, which is over the default gate of 0.
        assertTrue(analyze(JalvirixConfig.builder().assumeTypes(Map.of("mood", "int4")), sql).gateExceeded());
    }

    @Test
    void baselineVerdicts() throws Exception {
        String base = "CREATE TABLE p (a boolean, b bigint, c smallint, d bigint);";
        // Each of r, d, s, e and o starts at 7 B/row, and p starts at 13.
        for (String table : List.of("r", "d", "s", "e", "o")) base += "CREATE TABLE " + table + PADDED;
        Baseline baseline = Baseline.fromAnalysis(analyze(JalvirixConfig.builder(), base), 0);
        Analysis analysis = analyze(JalvirixConfig.builder().baseline(baseline), base, "ALTER TABLE r ADD c smallint,"
            + " ADD d bigint; ALTER TABLE p DROP c; ALTER TABLE d RENAME a TO z; ALTER TABLE e DROP a; DROP TABLE o;"
            + " CREATE TABLE n" + PADDED);
        Analysis.GateValidation gate = analysis.gate().orElseThrow();
        // r grows to 13 against 7 and p drops to 7 against 13. d keeps 7 with a renamed column, s
        // is untouched and n has no entry.
        assertEquals(Map.of("r", GateVerdict.REGRESSED, "p", GateVerdict.RATCHET_OPPORTUNITY, "d", GateVerdict.DEGRADED,
            "s", GateVerdict.BASELINED, "n", GateVerdict.NEW), gate.verdicts());
        // o is gone from the schema, and e lost a, so it now pads nothing.
        assertEquals(List.of(List.of("o"), List.of("e")), List.of(gate.orphaned(), gate.expired()));
        // DEGRADED is absent because failOnDegraded is off.
        assertEquals("new over the gate: n; regressed past the baseline: r", TextReport.failureParts(gate));
        // Accepting e removes its entry without re-adding it, since e is within the gate.
        assertEquals(Set.of("d", "o", "p", "r", "s"), baseline.accept(analysis, List.of("e")).tables().keySet());
        String degraded = "ALTER TABLE d RENAME a TO z;";
        // A renamed column alone passes unless degraded tables fail.
        assertFalse(analyze(JalvirixConfig.builder().baseline(baseline), base, degraded).gateExceeded());
        assertTrue(analyze(JalvirixConfig.builder().baseline(baseline).failOnDegraded(true), base, degraded).gateExceeded());
    }

    @Test
    void githubPrefixCapAndEscaping() throws Exception {
        Path root = Path.of("/w/repo/app");
        assertEquals("app/", GithubReport.repoRelativePrefix(root, "/w/repo/"));
        for (String workspace : Arrays.asList(null, " ", "/w/repo/app", "/w/other")) {
            assertEquals("", GithubReport.repoRelativePrefix(root, workspace));
        }
        GithubReport report = GithubReport.render(analyze(JalvirixConfig.builder(),
            "CREATE TABLE \"50%\"" + PADDED + "CREATE TABLE z" + PADDED), "x:y,", 1);
        // The quoted name loses its quotes but keeps %, which the message escapes as %25, and the
        // : and , of the prefix are escaped as property characters. The cap of 1 drops z's error.
        assertEquals(List.of("::error file=x%3Ay%2CV1__m.sql,title=jalvirix::50%25: 7 B/row avoidable padding;"
            + " suggested order: b, a"), report.commands());
        assertEquals(1, report.dropped());
        // The dropped table still gets its summary row.
        assertTrue(report.summaryMarkdown().contains("| z | V1__m.sql | 7 | over the gate |"));
    }
}
