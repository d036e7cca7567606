/*
 * Replays Flyway migration DDL in order to rebuild each table's column list, then measures how
 * many bytes per row of alignment padding a column reordering would save. collectSources finds and
 * orders the migration files. analyzeSources parses every statement and applies CREATE TABLE,
 * ALTER TABLE and DROP TABLE to an in-memory map of tables. It then maps each column type to a
 * length and alignment and compares the padding of the declared order with that of the suggested
 * order. The result, with the baseline's validation when the config holds one, becomes an
 * Analysis.
 */
package dev.jalvirix;

import dev.jalvirix.Analysis.Column;
import dev.jalvirix.Analysis.Table;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.drop.Drop;

/** Reads Flyway migrations, replays their DDL and measures each table's avoidable alignment padding. */
public final class Jalvirix {
    public record Source(String path, String sql) {}

    private record Replayed(String path, List<Column> columns) {}

    /** Length and alignment in bytes of PostgreSQL's fixed-length types; variable-length ones are {0, 0}. */
    private static final Map<String, int[]> LAYOUT = new HashMap<>();

    static {
        // Keys are type names as normalize produces them; a type absent here makes its table
        // ignored unless assumeTypes maps it to one that is present.
        layout(0, 0, "text", "varchar", "character varying", "char", "character", "bpchar", "bytea", "numeric",
            "decimal", "json", "jsonb", "xml", "inet", "cidr", "tsvector");
        layout(1, 1, "boolean", "bool", "\"char\"");
        layout(2, 2, "smallint", "int2", "smallserial", "serial2");
        layout(4, 4, "integer", "int", "int4", "serial", "serial4", "real", "float4", "date", "oid");
        layout(6, 4, "macaddr");
        layout(8, 4, "macaddr8");
        layout(8, 8, "bigint", "int8", "bigserial", "serial8", "double precision", "float8", "float", "money",
            "timestamp", "timestamptz", "timestamp with time zone", "timestamp without time zone", "time",
            "time without time zone");
        layout(12, 8, "timetz", "time with time zone");
        layout(16, 8, "interval", "point");
        // uuid is 16 bytes with byte alignment, so it never needs padding before it.
        layout(16, 1, "uuid");
    }

    private Jalvirix() {}

    private static void layout(int length, int align, String... types) {
        for (String type : types) LAYOUT.put(type, new int[] {length, align});
    }

    /** Flyway's versioned and repeatable names. */
    public static boolean isMigrationFileName(String name) {
        // Accepts V with dot- or underscore-separated numbers, or R, then two underscores and a
        // .sql name: V1_2__t.sql, V1.10__more.sql and R__t.sql match, but v1__t.sql does not.
        return name.matches("(V\\d+([._]\\d+)*|R)__.+\\.sql");
    }

    /** Every migration under the dirs, hidden ones left out, in Flyway's order. */
    public static List<Source> collectSources(Path root, List<Path> dirs) throws IOException {
        List<Source> sources = new ArrayList<>();
        for (Path dir : dirs) {
            // A missing directory is skipped without error.
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            // Files.walk recurses into subdirectories, and closing the stream releases the
            // directory handles it holds.
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(Files::isRegularFile).toList();
            }
            for (Path file : files) {
                boolean hidden = false;
                // Only segments below the walked directory count, so a file under .old is skipped
                // even though the directory given can itself be hidden.
                for (Path part : dir.relativize(file)) hidden |= part.toString().startsWith(".");
                if (hidden || !isMigrationFileName(file.getFileName().toString())) continue;
                // Paths under the root are shown relative to it and others absolute; separators
                // become / so paths read the same on every platform.
                Path shown = file.startsWith(root) ? root.relativize(file) : file.toAbsolutePath();
                sources.add(new Source(shown.toString().replace('\\', '/'), Files.readString(file)));
            }
        }
        sources.sort(Jalvirix::flywayOrder);
        return sources;
    }

    private static int flywayOrder(Source a, Source b) {
        // Only file names are compared, so subdirectories do not affect the order.
        String x = a.path().substring(a.path().lastIndexOf('/') + 1);
        String y = b.path().substring(b.path().lastIndexOf('/') + 1);
        boolean repeatableX = x.startsWith("R"), repeatableY = y.startsWith("R");
        // Repeatable migrations sort after all versioned ones.
        if (repeatableX != repeatableY) return repeatableX ? 1 : -1;
        // Repeatables are ordered by the text between R__ and .sql.
        if (repeatableX) return x.substring(3, x.length() - 4).compareTo(y.substring(3, y.length() - 4));
        // Versions compare numerically part by part, so V1_2 ([1, 2]) runs before V1.10 ([1, 10])
        // though it sorts after it as text; a version that is a prefix of a longer one comes
        // first.
        return Arrays.compare(version(x), version(y));
    }

    private static long[] version(String name) {
        // The version is the text between the leading V and the first __, split on . and _.
        return Arrays.stream(name.substring(1, name.indexOf("__")).split("[._]")).mapToLong(Long::parseLong).toArray();
    }

    public static Analysis analyzeSources(List<Source> sources, JalvirixConfig config) throws JSQLParserException {
        // A parser setting other than sqlparser is refused before any file is parsed.
        if (!"sqlparser".equals(config.parser())) {
            throw new IllegalArgumentException("jalvirix.parser must be 'sqlparser' (was '" + config.parser() + "')");
        }
        // Insertion order becomes the table order of the result; a re-created or renamed table
        // moves to the end.
        Map<String, Replayed> tables = new LinkedHashMap<>();
        for (Source source : sources) {
            // A file with no statement gives null.
            Statements statements = CCJSqlParserUtil.parseStatements(source.sql(), p -> p.withUnsupportedStatements(true));
            // Statements replay file by file in the given order, so each migration sees the
            // effects of the earlier ones.
            if (statements != null) statements.forEach(statement -> replay(statement, source.path(), tables));
        }
        Map<String, String> assumed = new HashMap<>();
        // Both sides are normalized, so an entry matches however the type was written, such as
        // Mood for mood.
        config.assumeTypes().forEach((written, meant) -> assumed.put(normalize(written), normalize(meant)));
        List<Table> results = new ArrayList<>();
        tables.forEach((name, table) -> results.add(measure(name, table, assumed)));
        // The baseline is validated with the config's failOver as its gate, not the failOver
        // stored in the baseline.
        return new Analysis(results, config.failOver(), Optional.ofNullable(config.baseline())
            .map(baseline -> baseline.validate(results, config.failOver(), config.failOnDegraded())));
    }

    private static void replay(Statement statement, String path, Map<String, Replayed> tables) {
        if (statement instanceof CreateTable create) {
            // A table's path is the file that last created it.
            Replayed table = new Replayed(path, new ArrayList<>());
            if (create.getColumnDefinitions() != null) {
                create.getColumnDefinitions().forEach(definition -> table.columns().add(column(definition)));
            }
            String name = name(create.getTable().getFullyQualifiedName());
            // Removing before putting makes a re-created table replace the old one and move to the
            // end of the order.
            tables.remove(name);
            tables.put(name, table);
        } else if (statement instanceof Alter alter) {
            String name = name(alter.getTable().getFullyQualifiedName());
            // An ALTER on a table no replayed migration created, or one already dropped, is
            // skipped.
            if (!tables.containsKey(name)) return;
            List<Column> columns = tables.get(name).columns();
            for (AlterExpression expression : alter.getAlterExpressions()) {
                List<AlterExpression.ColumnDataType> typed =
                    Objects.requireNonNullElse(expression.getColDataTypeList(), List.of());
                switch (expression.getOperation()) {
                    case ADD -> typed.forEach(definition -> columns.add(column(definition)));
                    // Matching uses the normalized name, so quoted and mixed-case names still
                    // match.
                    case DROP -> columns.removeIf(column -> is(column, expression.getColumnName()));
                    // ALTER COLUMN x SET/DROP ... also comes as ALTER; only ALTER COLUMN x TYPE t changes a type.
                    case ALTER -> typed.stream().filter(definition -> definition.toString().contains(" TYPE "))
                        .forEach(definition -> columns.replaceAll(
                            column -> is(column, definition.getColumnName()) ? column(definition) : column));
                    case RENAME -> columns.replaceAll(column -> is(column, expression.getColumnOldName())
                        ? new Column(name(expression.getColumnName()), column.type()) : column);
                    // remove runs before put, so the table moves to the new name at the end of the
                    // order, and columns still refers to the same list for later expressions of
                    // this ALTER.
                    case RENAME_TABLE -> tables.put(name(expression.getNewTableName()), tables.remove(name));
                    // Other operations leave the columns unchanged.
                    default -> { }
                }
            }
        } else if (statement instanceof Drop drop && "TABLE".equalsIgnoreCase(drop.getType())) {
            // Only DROP TABLE removes a table; other kinds of DROP are skipped.
            tables.remove(name(drop.getName().getFullyQualifiedName()));
        }
    }

    private static Column column(ColumnDefinition definition) {
        // An array column keeps its element type plus [], which measure treats as variable length.
        List<?> array = definition.getColDataType().getArrayData();
        String type = normalize(definition.getColDataType().getDataType());
        return new Column(name(definition.getColumnName()), array == null || array.isEmpty() ? type : type + "[]");
    }

    private static boolean is(Column column, String written) {
        // A null name matches no column.
        return written != null && column.name().equals(name(written));
    }

    private static String name(String written) {
        // Quotes are stripped and case is folded with Locale.ROOT, so "T" and t name the same
        // table whatever the default locale.
        return written.replace("\"", "").toLowerCase(Locale.ROOT);
    }

    /** Lower case, parenthesised modifiers dropped, spaces collapsed; quotes dropped except in {@code "char"}. */
    private static String normalize(String type) {
        // For example, numeric(10, 2) becomes numeric and timestamp(3) with time zone becomes
        // timestamp with time zone. Only "char" keeps its quotes, since its layout differs from
        // char.
        String plain = type.toLowerCase(Locale.ROOT).replaceAll("\\([^)]*\\)", " ").replaceAll("\\s+", " ").trim();
        return plain.equals("\"char\"") ? plain : plain.replace("\"", "");
    }

    private static Table measure(String name, Replayed table, Map<String, String> assumed) {
        List<int[]> layouts = new ArrayList<>();
        Set<String> unknown = new TreeSet<>();
        for (Column column : table.columns()) {
            // Arrays get {0, 0}, variable length, without a lookup; other types go through
            // assumeTypes first.
            int[] layout = column.type().endsWith("[]") ? new int[2]
                : LAYOUT.get(assumed.getOrDefault(column.type(), column.type()));
            if (layout == null) unknown.add(column.type());
            layouts.add(layout);
        }
        // One unknown type makes the whole table ignored: it keeps its declared order and reports
        // 0 avoidable bytes, and padding never runs over its null layouts.
        boolean ignored = !unknown.isEmpty();
        // Fixed columns by alignment, largest first, then variable ones; the stable sort keeps declared order.
        List<Integer> best = IntStream.range(0, layouts.size()).boxed()
            .sorted(Comparator.comparingInt(i -> ignored ? 0 : -layouts.get(i)[1])).toList();
        List<String> bestOrder = best.stream().map(i -> table.columns().get(i).name()).toList();
        // Avoidable bytes are declared padding minus sorted padding: (a boolean, b bigint) pads 7
        // bytes before b, while the order b, a pads none, giving 7.
        int avoidable = ignored ? 0 : padding(layouts) - padding(best.stream().map(layouts::get).toList());
        return new Table(name, table.path(), table.columns(), bestOrder, avoidable, ignored, List.copyOf(unknown));
    }

    /** A variable-length column adds nothing to the offset. */
    private static int padding(List<int[]> order) {
        int offset = 0, padding = 0;
        for (int[] layout : order) {
            if (layout[1] == 0) continue;
            // Bytes needed to reach the next multiple of the alignment: offset 18 with alignment 8
            // gives 6, and offset 16 gives 0.
            int pad = (layout[1] - offset % layout[1]) % layout[1];
            padding += pad;
            offset += pad + layout[0];
        }
        return padding;
    }
}
