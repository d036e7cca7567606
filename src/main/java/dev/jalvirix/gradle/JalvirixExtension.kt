package dev.jalvirix.gradle

import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property

/**
 * Each property here has a task property of the same name in JalvirixCheckTask or
 * JalvirixBaselineTask. githubOutput accepts only auto, on or off; anything else fails the check.
 */
abstract class JalvirixExtension {
    abstract val migrationDirs: ConfigurableFileCollection
    abstract val failOver: Property<Int>
    abstract val assumeTypes: MapProperty<String, String>
    abstract val reportFile: RegularFileProperty

    /**
     * SQL parser dialect.
     */
    abstract val parser: Property<String>

    /**
     * Committed per-table baseline file (`jalvirixBaseline` writes it).
     */
    abstract val baselineFile: RegularFileProperty

    /**
     * GitHub Actions output mode: one workflow command per finding on stdout plus a
     * job-summary section. Values:
     * `auto` — active under `$GITHUB_ACTIONS=true`,
     * `on` — always, `off` — never.
     */
    abstract val githubOutput: Property<String>

    /**
     * Fail on maintainability guidance from the baseline gate.
     */
    abstract val failOnDegraded: Property<Boolean>
}
