/*
 * Turns an analysis into GitHub Actions workflow command lines and a Markdown summary table. Every
 * reported table gets a summary row, and every one but a BASELINED table also gets a command. The
 * command is an error for a table that fails the gate and a warning otherwise, with each severity
 * capped and the overflow only counted. A path prefix lets annotations point at
 * repository-relative files.
 */
package dev.jalvirix;

import dev.jalvirix.Analysis.Table;
import java.nio.file.Path;
import java.util.*;

/** GitHub Actions workflow commands, one per finding and capped per severity, and the job summary. */
public record GithubReport(List<String> commands, int dropped, String summaryMarkdown) {
    public static String repoRelativePrefix(Path root, String workspace) {
        // The prefix is the root's path inside the workspace plus a slash: root /w/repo/app in
        // workspace /w/repo gives app/, while a root equal to or outside the workspace gives none.
        if (workspace == null || workspace.isBlank()) return "";
        Path base = Path.of(workspace).toAbsolutePath().normalize(), dir = root.toAbsolutePath().normalize();
        return dir.startsWith(base) && !dir.equals(base) ? base.relativize(dir).toString().replace('\\', '/') + "/" : "";
    }

    public static GithubReport render(Analysis analysis, String prefix, int maxPerSeverity) {
        List<String> commands = new ArrayList<>();
        Map<String, Integer> emitted = new HashMap<>();
        int dropped = 0;
        StringBuilder summary = new StringBuilder("## jalvirix\n\n| table | file | B/row | verdict |\n|---|---|---|---|\n");
        for (Table table : analysis.tables()) {
            if (!analysis.reported(table)) continue;
            GateVerdict verdict = analysis.verdict(table);
            summary.append(String.format("| %s | %s | %d | %s |%n", table.name(), table.path(),
                table.avoidableBytesPerRow(), table.ignored() ? "ignored" : verdict == null ? "over the gate" : verdict));
            // A BASELINED table keeps its summary row but gets no command.
            if (verdict == GateVerdict.BASELINED) continue;
            String severity = analysis.fails(table) ? "error" : "warning";
            // merge returns the new count, so with a cap of 1 the second error is dropped and
            // counted.
            if (emitted.merge(severity, 1, Integer::sum) > maxPerSeverity) {
                dropped++;
                continue;
            }
            commands.add("::" + severity + " file=" + property(prefix + table.path()) + ",title=jalvirix::"
                + escape(TextReport.finding(table)));
        }
        return new GithubReport(commands, dropped, summary.toString());
    }

    private static String escape(String value) {
        // % is escaped first, so the escapes added after it are not escaped again.
        return value.replace("%", "%25").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static String property(String value) {
        // Property values also escape : and , because those separate the command's properties.
        return escape(value).replace(":", "%3A").replace(",", "%2C");
    }
}
