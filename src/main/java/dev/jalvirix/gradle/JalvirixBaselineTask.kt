/*
 * Runs the analysis over the migration sources and turns the result into a baseline file. With no
 * `--accept` values it builds a fresh baseline from the analysis and the gate. With `--accept`
 * values it rereads the existing file and refreshes only the named tables. writeBaseline does
 * everything in one fixed order: collect sources, build the config, analyze, build the baseline,
 * write it, then log a summary.
 */
package dev.jalvirix.gradle

import dev.jalvirix.Baseline
import dev.jalvirix.Jalvirix
import dev.jalvirix.JalvirixConfig
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Regenerates the reviewed baseline file from the migrations as they stand, or refreshes
 * only the entries named via `--accept`.
 */
@DisableCachingByDefault(because = "writes a reviewed file into the project directory")
abstract class JalvirixBaselineTask : DefaultTask() {

    /**
     * Handed to collectSources as the directories to scan, so it is marked Internal; up-to-date
     * tracking of their contents relies on migrationFiles.
     */
    @get:Internal
    abstract val migrationDirs: ConfigurableFileCollection

    /**
     * Relative path sensitivity means a relocated project stays up to date, while renaming a
     * migration file under the root makes the task stale.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val migrationFiles: ConfigurableFileCollection

    /**
     * Used twice: once as the config's gate, and again as the threshold given to
     * Baseline.fromAnalysis and quoted in the log.
     */
    @get:Input
    abstract val failOver: Property<Int>

    @get:Input
    abstract val assumeTypes: MapProperty<String, String>

    @get:Input
    abstract val parser: Property<String>

    @get:Input
    abstract val migrationDirOrder: ListProperty<String>

    @get:Internal
    abstract val rootDirectory: DirectoryProperty

    /**
     * In accept mode this same file is also read before it is overwritten.
     */
    @get:OutputFile
    abstract val baselineFile: RegularFileProperty

    /**
     * Repeatable `--accept=<table>` option: surgical refresh instead of a full rewrite.
     * Because this is an input, a run with a different set of accepted tables is never treated as
     * up to date with an earlier run.
     */
    @get:Input
    @get:Option(
        option = "accept",
        description = "Surgically refresh this table's baseline entry (repeatable) instead of rewriting the file."
    )
    abstract val accept: ListProperty<String>

    @TaskAction
    fun writeBaseline() {
        val root = rootDirectory.get().asFile.toPath()
        // Source paths are resolved against the root directory.
        val sources = Jalvirix.collectSources(root, migrationDirs.files.map { it.toPath() })
        val config = JalvirixConfig.builder()
            .failOver(failOver.get())
            .assumeTypes(assumeTypes.get())
            .parser(parser.get())
            .build()
        val analysis = Jalvirix.analyzeSources(sources, config)
        val baselineFile = baselineFile.get().asFile
        val accepted = accept.get()
        // For example, a run with no option rebuilds the whole file, while `--accept=orders` reads
        // the file and calls accept(analysis, [orders]).
        val updated = if (accepted.isEmpty()) {
            Baseline.fromAnalysis(analysis, failOver.get())
        } else {
            // check throws IllegalStateException before anything is written, so a missing file is
            // never silently replaced by a partial one.
            check(baselineFile.isFile) { "cannot --accept without an existing baseline file: $baselineFile" }
            Baseline.read(baselineFile.toPath()).accept(analysis, accepted)
        }
        // Both branches overwrite the file in place.
        updated.write(baselineFile.toPath())
        if (accepted.isEmpty()) {
            logger.lifecycle(
                "jalvirix: baseline rewritten — {} table(s) over the {} B/row gate recorded in {}",
                updated.tables().size, failOver.get(), baselineFile
            )
        } else {
            logger.lifecycle(
                "jalvirix: baseline entries accepted for {} — now {} entrie(s) in {}",
                accepted.joinToString(", "), updated.tables().size, baselineFile
            )
        }
    }
}
