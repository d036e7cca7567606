/*
 * Sets up a Gradle plugin. It creates a settings extension with defaults and derives two lazy
 * values from the migration dirs: a filtered tree of migration files and the dirs'
 * project-relative paths in their configured order. It then feeds both into two lazily registered
 * tasks. The tasks take extension values as providers, so settings made after apply still reach
 * them.
 */
package dev.jalvirix.gradle

import dev.jalvirix.Jalvirix
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Registers the `jalvirix {}` extension plus two `verification` tasks: `jalvirixCheck` (wired into
 * `check`) and `jalvirixBaseline` (the baseline writer).
 */
class JalvirixPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("jalvirix", JalvirixExtension::class.java)
        // Conventions are defaults that apply only while the build script leaves the property
        // unset.
        extension.migrationDirs.convention(project.layout.projectDirectory.dir("src/main/resources/db/migration"))
        extension.failOver.convention(0)
        extension.reportFile.convention(project.layout.buildDirectory.file("reports/jalvirix/jalvirix.json"))
        extension.parser.convention("sqlparser")
        extension.baselineFile.convention(project.layout.projectDirectory.file("jalvirix-baseline.json"))
        extension.githubOutput.convention("auto")
        extension.failOnDegraded.convention(false)

        // Only migration files, excluding hidden files and hidden directories.
        val migrationFilesView = extension.migrationDirs.asFileTree.matching { pattern ->
            pattern.include { element -> element.isDirectory || Jalvirix.isMigrationFileName(element.name) }
            // The first pattern drops hidden files and the second drops everything under a hidden
            // directory.
            pattern.exclude("**/.*", "**/.*/**")
        }
        // Each migration dir's path relative to the project directory; a dir outside the project
        // keeps its absolute path.
        val rootPath = project.layout.projectDirectory.asFile.absolutePath
        // Mapping `elements` keeps this lazy, so the list reflects the final dirs setting and
        // keeps their order.
        val migrationDirOrder = extension.migrationDirs.elements.map { dirs ->
            dirs.map { dir ->
                val p = dir.asFile.absolutePath
                // With root /p, dir /p/db/mig becomes "db/mig". Adding the separator keeps a
                // sibling such as /p2/x absolute. The root dir itself also stays absolute.
                if (p.startsWith("$rootPath${File.separator}")) p.substring(rootPath.length + 1) else p
            }
        }

        // The configure block runs only when the task is realized, and the returned provider is
        // reused for the `check` wiring.
        val check = project.tasks.register("jalvirixCheck", JalvirixCheckTask::class.java) {
            it.description = "Checks migration DDL for avoidable alignment padding (jalvirix)."
            it.group = "verification"
            it.migrationDirs.from(extension.migrationDirs)
            it.migrationFiles.from(migrationFilesView)
            it.migrationDirOrder.set(migrationDirOrder)
            it.failOver.set(extension.failOver)
            it.assumeTypes.set(extension.assumeTypes)
            it.parser.set(extension.parser)
            it.baselineFiles.from(extension.baselineFile)
            it.githubOutput.set(extension.githubOutput)
            it.failOnDegraded.set(extension.failOnDegraded)
            it.rootDirectory.set(project.layout.projectDirectory)
            it.reportFile.set(extension.reportFile)
        }

        project.tasks.register("jalvirixBaseline", JalvirixBaselineTask::class.java) {
            it.description = "Writes the jalvirix freeze-known-debt baseline (full rewrite, or --accept=<table>)."
            it.group = "verification"
            it.migrationDirs.from(extension.migrationDirs)
            it.migrationFiles.from(migrationFilesView)
            it.migrationDirOrder.set(migrationDirOrder)
            it.failOver.set(extension.failOver)
            it.assumeTypes.set(extension.assumeTypes)
            it.parser.set(extension.parser)
            it.rootDirectory.set(project.layout.projectDirectory)
            it.baselineFile.set(extension.baselineFile)
        }

        // Once lifecycle-base is applied, make `check` depend on jalvirixCheck.
        project.pluginManager.withPlugin("lifecycle-base") {
            // Passing the provider lets Gradle resolve jalvirixCheck only when building the task
            // graph.
            project.tasks.named("check").configure { it.dependsOn(check) }
        }
    }
}
