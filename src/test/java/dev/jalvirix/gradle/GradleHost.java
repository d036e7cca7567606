/*
 * Runs one Gradle task of a project directory in-process, via ProjectBuilder, after applying that
 * directory's build.gradle. Each --accept= option becomes an entry of the baseline task's accept
 * list. The task's own actions then run in order. main turns a RuntimeException into its printed
 * message and exit status 1.
 */
package dev.jalvirix.gradle;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stand-in for the {@code gradle} command, which no registry serves: {@code GradleHost <projectDir> <task>
 * [--accept=<table>]...} runs the task's actions on the project its build.gradle configures.
 */
public final class GradleHost {
    public static void main(String[] args) {
        int status = 0;
        try {
            run(new File(args[0]), args[1], Arrays.asList(args).subList(2, args.length));
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
            status = 1;
        }
        System.exit(status);
    }

    static Project run(File dir, String taskName, List<String> options) {
        Project project = ProjectBuilder.builder().withProjectDir(dir.getAbsoluteFile())
            .withGradleUserHomeDir(new File(System.getProperty("user.home"), ".gradle")).build();
        project.apply(Map.of("from", project.file("build.gradle")));
        Task task = project.getTasks().getByName(taskName);
        // Each option is cut after the length of --accept= and added to the task, which must then
        // be a JalvirixBaselineTask.
        for (String option : options) {
            ((JalvirixBaselineTask) task).getAccept().add(option.substring("--accept=".length()));
        }
        // Actions run directly, so tasks this one depends on are not executed.
        task.getActions().forEach(action -> action.execute(task));
        return project;
    }
}
