/*
 * Tests the doc-check task by building a throwaway Gradle project, copying the fixture classes
 * into its main classes directory and calling the task's action directly. Gradle's log events are
 * captured into one shared buffer. run clears that buffer before each call and returns its text
 * afterward, and gaps parses that text into method keys, each with its messages.
 * failExecutionOnErrors comes either from an extra property set before the plugin is applied or
 * from the task's setter. Each test sets scanPackages and springMvc, then checks the output or
 * expects a TaskExecutionException.
 */
package com.atlassian.gradle.plugins.apidoccheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ws.rs.DELETE;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskExecutionException;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.events.OutputEventListener;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;

import springfox.documentation.annotations.ApiIgnore;

public class DocCheckTaskTest {
    /**
     * Package prefix of the fixture classes; tests append a subpackage, and a comma joins several
     * packages.
     */
    private static final String FIXTURES = "com.atlassian.gradle.plugins.apidoccheck.fixtures";
    /**
     * The exact texts the task prints after "=> " for each rule; gaps compares whole lines, so a
     * wording change in the task must be matched here.
     */
    private static final String OPERATION = "annotation io.swagger.annotations.ApiOperation is missing";
    private static final String RESPONSES = "annotations io.swagger.annotations.ApiResponses or io.swagger.annotations.ApiResponse should be present";
    private static final String PARAMS = "annotations io.swagger.annotations.ApiImplicitParams or io.swagger.annotations.ApiImplicitParam should be present";
    private static final String GAPS_FOUND = "Found APIs missing swagger documentation";
    private static final String ARG0 = "parameter=arg0 should have annotation io.swagger.annotations.ApiParam or springfox.documentation.annotations.ApiIgnore";

    /** What the task logs; Gradle's logging writes to the streams that it found at start, so its events are read here. */
    private static final StringBuffer OUTPUT = new StringBuffer();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void recordLogEvents() {
        // The cast fails unless SLF4J's factory is Gradle's logger context.
        OutputEventListenerBackedLoggerContext context = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        OutputEventListener gradleListener = context.getOutputEventListener();
        // Wraps the original listener and records only LogEvent messages, one per line, which gaps
        // later splits on.
        context.setOutputEventListener(event -> {
            if (event instanceof LogEvent) {
                OUTPUT.append(((LogEvent) event).getMessage()).append('\n');
            }
            // Forwarding keeps Gradle's own output unchanged.
            gradleListener.onOutput(event);
        });
    }

    @Test
    public void applyingThePluginRegistersAndWiresDocCheck() throws Exception {
        Project project = project(null);
        Task docCheck = project.getTasks().getByName("doc-check");

        assertTrue(docCheck instanceof DocCheckTask);
        assertTrue(project.getTasks().getByName("check").getDependsOn().contains(docCheck));
        assertTrue(docCheck.getDependsOn().contains(project.getTasks().getByName("jar")));
        assertTrue(docCheck.getDependsOn().contains(project.getTasks().getByName("bootJar")));

        // With the extra property "true", gaps make the task throw; with "yes" the output shows
        // failExecutionOnErrors=false.
        assertFails(project("true"), FIXTURES + ".jaxrs", false, GAPS_FOUND);
        assertTrue(run(project("yes"), FIXTURES + ".jaxrs", false).contains("failExecutionOnErrors=false"));
    }

    @Test
    public void springMvcScanReportsEachRuleInScanPackagesAndMergesOverloads() throws Exception {
        // Both packages are scanned with springMvc on, yet only MvcController methods appear among
        // the gaps.
        String output = run(project(null), FIXTURES + ".mvc, " + FIXTURES + ".jaxrs", true);

        String mvc = FIXTURES + ".mvc.MvcController.";
        assertEquals(ImmutableMap.of(
                mvc + "list | GetMapping", ImmutableSet.of(OPERATION, RESPONSES, PARAMS),
                mvc + "add | PostMapping", ImmutableSet.of(ARG0),
                mvc + "find | GetMapping", ImmutableSet.of(OPERATION, RESPONSES, PARAMS, ARG0)), gaps(output));
        // Matched as a prefix, so fields after missingDocApiCount are not checked.
        assertTrue(output.contains("result=DocCheckResult{totalApiCount=4, missingDocApiCount=3"));
    }

    @Test
    public void jaxRsScanReportsJaxRsHandlers() throws Exception {
        String output = run(project(null), FIXTURES + ".jaxrs", false);

        assertEquals(ImmutableMap.of(FIXTURES + ".jaxrs.JaxRsResource.remove | DELETE",
                ImmutableSet.of(OPERATION, RESPONSES, ARG0)), gaps(output));
        assertTrue(output.contains("result=DocCheckResult{totalApiCount=1, missingDocApiCount=1"));
    }

    @Test
    public void failExecutionOnErrorsFailsOnGapsButNotOnDocumentedHandlers() throws Exception {
        Project project = project(null);
        ((DocCheckTask) project.getTasks().getByName("doc-check")).setFailExecutionOnErrors(true);

        // Documented fixtures give zero gaps, so no exception is thrown even with failing on.
        assertTrue(run(project, FIXTURES + ".documented", true).contains("totalApiCount=2, missingDocApiCount=0"));
        assertFails(project, FIXTURES + ".mvc", true, GAPS_FOUND);
    }

    @Test
    public void blankScanPackagesIsReportedWithoutScanningAndFailsWhenAsked() throws Exception {
        // " , " leaves no package after trimming, so the scan never starts and the counts stay at
        // zero.
        String output = run(project(null), " , ", true);

        assertTrue(output.contains("one or more task properties(scanPackages, springMvc) are not set properly"));
        assertFalse(output.contains("api doc check task started"));
        assertTrue(output.contains("result=DocCheckResult{totalApiCount=0, missingDocApiCount=0"));

        // With failing on, the same message, prefixed with the task label, becomes the exception's
        // cause.
        assertFails(project("true"), " , ", true, "[Task]doc-check: one or more task properties(scanPackages, springMvc) are not set properly");
    }

    /** A Java project with the plugin applied, the fixtures as its main classes and the annotation jars at runtime. */
    private Project project(String failExecutionOnErrors) throws Exception {
        // A new temp folder for each project keeps build directories apart when one test builds
        // several projects.
        Project project = ProjectBuilder.builder().withProjectDir(temp.newFolder()).build();
        if (failExecutionOnErrors != null) {
            project.getExtensions().getExtraProperties().set(ApiDocCheckPlugin.FAIL_EXECUTION_ON_ERRORS, failExecutionOnErrors);
        }
        project.getPluginManager().apply("java");
        // A placeholder bootJar exists before the plugin is applied, so the dependency checked in
        // the first test has a target.
        project.getTasks().create("bootJar");
        project.getPluginManager().apply("com.atlassian.gradle.plugins.apidoccheck");

        File testClasses = location(getClass());
        // Copies only the fixture classes from the test output into the project's main classes
        // directory.
        project.copy(copySpec -> copySpec.from(testClasses).include("**/fixtures/**").into(new File(project.getBuildDir(), "classes/java/main")));
        // The locations holding the Spring, JAX-RS, Swagger and Springfox annotation classes are
        // added to the runtime configuration.
        project.getDependencies().add("runtime", project.files(location(GetMapping.class), location(DELETE.class),
                location(ApiOperation.class), location(ApiIgnore.class)));
        return project;
    }

    private static File location(Class<?> type) throws Exception {
        // The class's code source is a jar or a class directory; going through the URI decodes
        // escaped characters such as spaces.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Runs the task's action and returns what it printed. */
    private static String run(Project project, String scanPackages, boolean springMvc) {
        DocCheckTask task = (DocCheckTask) project.getTasks().getByName("doc-check");
        task.setScanPackages(scanPackages);
        task.setSpringMvc(springMvc);
        // Clearing first makes the returned text hold only this run's messages.
        OUTPUT.setLength(0);
        // Calls the action directly, so Gradle does not run the task's dependencies such as jar.
        task.docCheck();
        return OUTPUT.toString();
    }

    private static void assertFails(Project project, String scanPackages, boolean springMvc, String cause) {
        try {
            run(project, scanPackages, springMvc);
            fail("doc-check did not fail");
        } catch (TaskExecutionException expected) {
            // The task's failure arrives wrapped, so the wrapped cause's message is compared.
            assertEquals(cause, expected.getCause().getMessage());
        }
    }

    /** The reported methods, each with its messages. */
    private static Map<String, Set<String>> gaps(String output) {
        Map<String, Set<String>> gaps = new TreeMap<>();
        // Holds the set for the latest header; each "=> " line is added to it.
        Set<String> messages = null;
        for (String line : output.split("\\R")) {
            if (line.startsWith("***API Documentation Missing*** for method=")) {
                messages = new TreeSet<>();
                // The key is the text after "for method=", for example "...MvcController.list |
                // GetMapping"; a repeated key replaces the earlier set.
                gaps.put(line.substring("***API Documentation Missing*** for method=".length()), messages);
            } else if (line.startsWith("=> ")) {
                messages.add(line.substring("=> ".length()));
            }
        }
        return gaps;
    }
}
