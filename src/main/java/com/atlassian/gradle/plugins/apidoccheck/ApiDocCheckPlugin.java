/*
 * Registers a task named doc-check of type DocCheckTask on the project, optionally sets its
 * failure flag from a project property, and wires it into the task graph. If a check task exists,
 * check depends on doc-check, and doc-check in turn depends on jar and bootJar when those exist.
 * Tasks are looked up by name once, at apply time, so tasks created later by other plugins are not
 * wired in.
 */
package com.atlassian.gradle.plugins.apidoccheck;

import java.util.Map;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.TaskContainer;

public class ApiDocCheckPlugin implements Plugin<Project> {
    private static final Logger LOG = Logging.getLogger(ApiDocCheckPlugin.class);

    public static final String FAIL_EXECUTION_ON_ERRORS = "failExecutionOnErrors";

    @Override
    public void apply(Project project) {
        long start = System.currentTimeMillis();

        TaskContainer taskContainer = project.getTasks();

        DocCheckTask docCheckTask = taskContainer.create("doc-check", DocCheckTask.class);
        Map<String, ?> projectProperties = project.getProperties();
        LOG.debug("project properties={}", projectProperties);

        if (project.hasProperty(FAIL_EXECUTION_ON_ERRORS)) {
            // String.valueOf turns a null value into "null", which parseBoolean reads as false, so
            // only a value equal to "true" in any case enables failing, e.g.
            // -PfailExecutionOnErrors=TRUE.
            String failExecutionOnErrorsValue = String.valueOf(projectProperties.get(FAIL_EXECUTION_ON_ERRORS));
            docCheckTask.setFailExecutionOnErrors(Boolean.parseBoolean(failExecutionOnErrorsValue));
        }

        Task checkTask = taskContainer.findByName("check");
        if (checkTask != null) {
            /*
             Ties the doc-check task with the 'check' task, so that when you call 'gradle check' or
             run 'check' from IDE, doc-check task is also called.
             */
            checkTask.dependsOn(docCheckTask);
        }

        Task jarTask = taskContainer.findByName("jar");

        if (jarTask != null) {
            /*
              If jarTask is present, docCheckTask should run afterwards
             */
            docCheckTask.dependsOn(jarTask);
        }

        // bootJar gets the same ordering dependency as jar, so doc-check runs after whichever of
        // the two archive tasks are present.
        Task bootJarTask = taskContainer.findByName("bootJar");
        if (bootJarTask != null) {
            docCheckTask.dependsOn(bootJarTask);

        }

        LOG.info("ApiDocCheckPlugin execution complete. timeInMs={}",
                (System.currentTimeMillis() - start));
    }
}
