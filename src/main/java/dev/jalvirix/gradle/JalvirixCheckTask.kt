/*
 * A Gradle verification task that analyzes the migration sources against a byte-per-row gate,
 * optionally grandfathering findings from the first baseline file that exists. It always writes
 * the raw JSON report before it evaluates the gate, so a failing run still leaves the report
 * behind. When the GitHub output mode is active, it also prints workflow commands and appends a
 * job-summary section. Those side effects happen only inside the task action, so the init block
 * turns off up-to-date checks and build caching while that mode is on. Baseline validation
 * problems only produce warnings; only an exceeded gate throws.
 */
package dev.jalvirix.gradle

import dev.jalvirix.Analysis
import dev.jalvirix.Baseline
import dev.jalvirix.GateVerdict
import dev.jalvirix.GithubReport
import dev.jalvirix.Jalvirix
import dev.jalvirix.JalvirixConfig
import dev.jalvirix.TextReport
import org.gradle.api.DefaultTask
import org.gradle.api.InvalidUserDataException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.IgnoreEmptyDirectories
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.SkipWhenEmpty
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.VerificationException
import java.io.File
import javax.inject.Inject

/**
 * Analyzes the migrations and fails the build when anything exceeds the configured gate.
 * Also writes the JSON report.
 */
@CacheableTask
abstract class JalvirixCheckTask : DefaultTask() {

    /** Tracked via [migrationFiles]. */
    @get:Internal
    abstract val migrationDirs: ConfigurableFileCollection

    /** Every migration file the input spec resolves to — the real cache key. */
    @get:InputFiles
    @get:SkipWhenEmpty
    @get:IgnoreEmptyDirectories
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val migrationFiles: ConfigurableFileCollection

    /**
     * Threshold in bytes per row, passed to the config and quoted in the failure and summary
     * messages.
     */
    @get:Input
    abstract val failOver: Property<Int>

    @get:Input
    abstract val assumeTypes: MapProperty<String, String>

    @get:Input
    abstract val parser: Property<String>

    @get:Input
    abstract val migrationDirOrder: ListProperty<String>

    /** Candidate baseline files; the first one that exists is used. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val baselineFiles: ConfigurableFileCollection

    /**
     * Base for resolving migration sources and for computing the repo-relative prefix for GitHub
     * annotations.
     */
    @get:Internal
    abstract val rootDirectory: DirectoryProperty

    /** auto|on|off — see JalvirixExtension.githubOutput. */
    @get:Input
    abstract val githubOutput: Property<String>

    /** Fail on baseline-degraded guidance. */
    @get:Input
    abstract val failOnDegraded: Property<Boolean>

    /**
     * Written on every run of the action, whether the gate passes or fails.
     */
    @get:OutputFile
    abstract val reportFile: RegularFileProperty

    /**
     * Injected by Gradle and used to read GITHUB_ACTIONS, GITHUB_WORKSPACE and
     * GITHUB_STEP_SUMMARY.
     */
    @get:Inject
    protected abstract val providerFactory: ProviderFactory

    /**
     * upToDateWhen returning false forces the action to run again, and doNotCacheIf stops a
     * build-cache hit from replacing it.
     */
    init {
        // Only the action emits the GitHub output, so never skip it while that is active.
        outputs.upToDateWhen { !githubOutputActive() }
        outputs.doNotCacheIf("GitHub output is active") { githubOutputActive() }
    }

    /**
     * `&&` binds tighter than `||`, so this reads as on OR (auto AND GITHUB_ACTIONS is "true").
     * For example, auto with the variable unset gives false. An unrecognized mode also gives false
     * here instead of throwing.
     */
    private fun githubOutputActive() = githubOutput.get() == "on" || githubOutput.get() == "auto" &&
        providerFactory.environmentVariable("GITHUB_ACTIONS").getOrNull() == "true"

    @TaskAction
    fun check() {
        val root = rootDirectory.get().asFile.toPath()
        val sources = Jalvirix.collectSources(root, migrationDirs.files.map { it.toPath() })
        val threshold = failOver.get()
        // The first existing baseline candidate, if any, grandfathers known findings.
        val baselineFromFile =
            baselineFiles.files.firstOrNull { it.isFile }?.toPath()?.let { Baseline.read(it) }
        // The builder's apply adds the baseline only when a candidate file was found; otherwise
        // the config has none.
        val config = JalvirixConfig.builder()
            .failOver(threshold)
            .assumeTypes(assumeTypes.get())
            .parser(parser.get())
            .failOnDegraded(failOnDegraded.get())
            .apply { baselineFromFile?.let { baseline(it) } }
            .build()
        val analysis = Jalvirix.analyzeSources(sources, config)

        val reportFile = reportFile.get().asFile
        // Creates missing parent directories so that writeText does not fail on a fresh build
        // directory.
        reportFile.parentFile.mkdirs()
        reportFile.writeText(analysis.rawJson())
        // Runs before the gate check, so annotations appear even when the build then fails.
        emitGithubOutputIfActive(analysis, reportFile)

        // The gate result is Optional; these messages appear only when the analysis carries one.
        analysis.gate().ifPresent { validation ->
            if (validation.orphaned().isNotEmpty()) {
                logger.warn(
                    "jalvirix: baseline entries without a matching table (renamed or dropped): " +
                        "{} — regenerate via jalvirixBaseline",
                    validation.orphaned().joinToString(", ")
                )
            }
            if (validation.expired().isNotEmpty()) {
                logger.warn(
                    "jalvirix: expired baseline entries (layout changed, table within the gate): " +
                        "{} — regenerate via jalvirixBaseline",
                    validation.expired().joinToString(", ")
                )
            }
            // Tables that now beat their baselined allowance are only reported at lifecycle level
            // and never fail the build.
            val improvable = validation.count(GateVerdict.RATCHET_OPPORTUNITY)
            if (improvable > 0) {
                logger.lifecycle(
                    "jalvirix: {} table(s) now beat their baselined allowance — tighten via " +
                        "jalvirixBaseline --accept=<table>",
                    improvable
                )
            }
        }

        if (analysis.gateExceeded()) {
            logger.error(TextReport.render(analysis, failOnDegraded.get()))
            // If there is no gate result, the reason falls back to the threshold text; for
            // example, failOver 16 gives "avoidable padding above the 16 B/row gate".
            val reasons = analysis.gate().map(TextReport::failureParts)
                .orElse("avoidable padding above the $threshold B/row gate")
            throw VerificationException("jalvirix: $reasons — full report: $reportFile")
        }
        // On success the full text report goes to the info level, so it shows only with --info.
        logger.info(TextReport.render(analysis, failOnDegraded.get()))
        // Counts tables that are not ignored and have positive avoidable bytes; for example, two
        // such tables plus one ignored wasteful table give 2.
        val gated = analysis.tables().count { !it.ignored() && it.avoidableBytesPerRow() > 0 }
        // The "baselined" suffix is added only when a baseline file was loaded.
        logger.lifecycle(
            "jalvirix: {} table(s) analyzed, {} with avoidable waste (gate {} B/row{})",
            analysis.tables().size, gated, threshold,
            baselineFromFile?.let { ", ${it.tables().size} baselined" } ?: ""
        )
    }

    /**
     * Emits GitHub Actions workflow commands and a job-summary section when the
     * configured githubOutput mode is active.
     */
    private fun emitGithubOutputIfActive(analysis: Analysis, reportFile: File) {
        // An invalid mode throws InvalidUserDataException, which fails the task after the report
        // has already been written.
        val active = when (githubOutput.get()) {
            "on" -> true
            "off" -> false
            "auto" ->
                providerFactory.environmentVariable("GITHUB_ACTIONS").getOrNull() == "true"
            else -> throw InvalidUserDataException(
                "jalvirix.githubOutput must be auto, on, or off (was '${githubOutput.get()}')"
            )
        }
        if (!active) return

        // GITHUB_WORKSPACE may be absent, so the prefix calculation receives a nullable value.
        val workspacePrefix = GithubReport.repoRelativePrefix(
            rootDirectory.get().asFile.toPath(),
            providerFactory.environmentVariable("GITHUB_WORKSPACE").getOrNull()
        )
        // At most MAX_ANNOTATIONS_PER_SEVERITY annotations are rendered per severity; dropped()
        // counts the rest.
        val rendered = GithubReport.render(analysis, workspacePrefix, MAX_ANNOTATIONS_PER_SEVERITY)
        // Logged at quiet level so the commands still reach stdout under `-q`, where the runner
        // reads them.
        rendered.commands().forEach { logger.quiet(it) }
        if (rendered.dropped() > 0) {
            logger.quiet(
                "jalvirix: {} annotation(s) beyond the runner's per-step budget — full findings " +
                    "in the job summary and {}",
                rendered.dropped(), reportFile
            )
        }
        // Appends rather than overwrites, which keeps summary content from earlier steps; skipped
        // when the variable is unset.
        providerFactory.environmentVariable("GITHUB_STEP_SUMMARY").getOrNull()?.let {
            File(it).appendText(rendered.summaryMarkdown(), Charsets.UTF_8)
        }
    }

    private companion object {
        /**
         * Per-severity cap on annotations passed to GithubReport.render.
         */
        const val MAX_ANNOTATIONS_PER_SEVERITY = 10
    }
}
