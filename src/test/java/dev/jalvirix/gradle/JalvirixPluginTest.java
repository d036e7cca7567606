/*
 * Tests the Gradle plugin end to end through GradleHost: each test writes migrations and a
 * build.gradle under a temporary directory, runs a task and checks files, exceptions and printed
 * output. configure rewrites build.gradle, and every run builds a fresh project from it, so one
 * test can try several settings in turn.
 */
package dev.jalvirix.gradle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.tasks.VerificationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JalvirixPluginTest {
    /** Gradle's logging keeps the System.out it first sees. */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final String MIGRATIONS = "src/main/resources/db/migration/";

    static {
        // Installed in the static initializer, before any test builds a project.
        System.setOut(new PrintStream(LOG, true));
    }

    @TempDir
    Path dir;

    private void write(String file, String text) throws IOException {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    private void configure(String settings) throws IOException {
        // The base plugin supplies the check task that the plugin wires into.
        write("build.gradle", "apply plugin: 'base'\napply plugin: 'dev.jalvirix'\njalvirix { " + settings + " }\n");
    }

    private Project run(String task, String... options) {
        return GradleHost.run(dir.toFile(), task, List.of(options));
    }

    @Test
    void applyingRegistersTasksAndWiresCheck() throws IOException {
        configure("");
        // An empty migration parses to no statements, so this test only checks which files are
        // inputs.
        write(MIGRATIONS + "a/V1__t.sql", "");
        // It sits under a hidden directory, so it is left out of the inputs.
        write(MIGRATIONS + ".a/V2__t.sql", "");
        Project project = run("jalvirixCheck");
        JalvirixCheckTask check = (JalvirixCheckTask) project.getTasks().getByName("jalvirixCheck");
        assertEquals(Set.of(dir.resolve(MIGRATIONS + "a/V1__t.sql").toFile()), check.getMigrationFiles().getFiles());
        // check depends on jalvirixCheck, so running check also runs it.
        assertTrue(project.getTasks().getByName("check").getTaskDependencies().getDependencies(null).contains(check));
    }

    @Test
    void checkFailsOverTheGateAndPassesWithin() throws IOException {
        write(MIGRATIONS + "R__t.sql", "ALTER TABLE t DROP a;");
        write(MIGRATIONS + "a/V1.10__more.sql", "ALTER TABLE t ADD c smallint, ADD d bigint;");
        // Replay order is V1_2, then V1.10 from a subdirectory, then R, with .old hidden. t ends
        // as (b bigint, c smallint, d bigint), which pads 6 bytes before d and none as b, d, c, so
        // it wastes 6 B/row.
        write(MIGRATIONS + "V1_2__t.sql", "CREATE TABLE t (a boolean, b bigint);");
        write(MIGRATIONS + ".old/V3__x.sql", "DROP TABLE t;");
        configure("failOver = 5");
        // 6 is over a gate of 5, so the check fails after writing its JSON report.
        String message = assertThrows(VerificationException.class, () -> run("jalvirixCheck")).getMessage();
        Path report = dir.resolve("build/reports/jalvirix/jalvirix.json");
        assertTrue(message.endsWith("full report: " + report) && Files.isRegularFile(report), message);
        // At a gate of 6 the same table passes.
        configure("failOver = 6");
        run("jalvirixCheck");
        configure("parser = 'jooq'");
        assertThrows(IllegalArgumentException.class, () -> run("jalvirixCheck"));
    }

    @Test
    void baselineFreezesDebtAndAcceptRefreshesNamedEntries() throws IOException {
        configure("");
        // a then b pads 3 bytes, over the default gate of 0.
        write(MIGRATIONS + "V1__t.sql", "CREATE TABLE t (a boolean, b int);");
        // The test expects accepting with no baseline yet to throw.
        assertThrows(IllegalStateException.class, () -> run("jalvirixBaseline", "--accept=t"));
        run("jalvirixBaseline");
        // After freezing, t is BASELINED and the check passes.
        run("jalvirixCheck");
        // t grows to 9 B/row, 3 bytes before b and 6 before d, against an allowance of 3, while u
        // is new at 3.
        write(MIGRATIONS + "V2__u.sql", "ALTER TABLE t ADD c smallint, ADD d bigint; CREATE TABLE u (a boolean, b int);");
        String message = assertThrows(VerificationException.class, () -> run("jalvirixCheck")).getMessage();
        assertTrue(message.startsWith("jalvirix: new over the gate: u; regressed past the baseline: t "), message);
        // Accepting t refreshes its allowance to 9, which leaves only u failing.
        run("jalvirixBaseline", "--accept=t");
        message = assertThrows(VerificationException.class, () -> run("jalvirixCheck")).getMessage();
        assertTrue(message.startsWith("jalvirix: new over the gate: u "), message);
    }

    @Test
    void githubOutputPrintsWorkflowCommands() throws IOException {
        // t has the unknown type mood, so it is ignored and only warned about; u wastes 7 B/row
        // and fails.
        write("db/V1__t.sql", "CREATE TABLE t (a boolean, b bigint, c mood); CREATE TABLE u (a boolean, b bigint);");
        configure("githubOutput = 'on'; migrationDirs.setFrom('db')");
        // Clears earlier output so only this run's commands are checked.
        LOG.reset();
        assertThrows(VerificationException.class, () -> run("jalvirixCheck"));
        assertTrue(LOG.toString().contains("::warning file=db/V1__t.sql,title=jalvirix::t: ignored, unknown type(s) mood"),
            LOG.toString());
        assertTrue(LOG.toString().contains("::error file=db/V1__t.sql,title=jalvirix::u: 7 B/row"), LOG.toString());
        // The test expects 'yes' to be rejected as a githubOutput value.
        configure("githubOutput = 'yes'");
        assertThrows(InvalidUserDataException.class, () -> run("jalvirixCheck"));
    }
}
