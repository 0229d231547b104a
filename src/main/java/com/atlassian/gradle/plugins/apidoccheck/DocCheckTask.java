/*
 * Gradle task that loads the main source set's compiled classes and runtime dependencies into a
 * class loader and uses Reflections to find methods carrying Spring MVC or JAX-RS mapping
 * annotations, chosen by springMvc. It records every such method that lacks the expected Swagger
 * annotations. docCheck drives the run: it parses and validates the inputs, builds URLs with
 * getUrls, and configures Reflections to scan only the listed packages. performDocCheck then calls
 * scanMethodsForMissingDocs once per mapping annotation, and all of them write into one shared
 * DocCheckResult. Findings are logged at quiet level and fail the build only when
 * failExecutionOnErrors is true.
 */
package com.atlassian.gradle.plugins.apidoccheck;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;

import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.StopExecutionException;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskExecutionException;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;

import springfox.documentation.annotations.ApiIgnore;

public class DocCheckTask extends DefaultTask {
    private static final Logger LOG = Logging.getLogger(DocCheckTask.class);
    /**
     * Canonical names, compared as strings against the annotation names collected by
     * getMethodAnnotations rather than against Class objects.
     */
    public static final String API_PARAMS = ApiImplicitParams.class.getCanonicalName();
    public static final String API_PARAM = ApiImplicitParam.class.getCanonicalName();
    public static final String API_RESPONSES = ApiResponses.class.getCanonicalName();
    public static final String API_RESP = ApiResponse.class.getCanonicalName();
    public static final String API_OPERATION = ApiOperation.class.getCanonicalName();

    private String scanPackages;
    /**
     * Boxed so that an unset value stays null and is rejected by validateInputParameters;
     * performDocCheck unboxes it, so it must be set before scanning.
     */
    private Boolean springMvc;
    private boolean failExecutionOnErrors = false;
    private Set<Class<? extends Annotation>> springMvcAnnotations = Sets.newHashSet(
            GetMapping.class, PostMapping.class, PutMapping.class, PatchMapping.class, DeleteMapping.class);

    private Set<Class<? extends Annotation>> jaxRsAnnotations = Sets.newHashSet(GET.class, POST.class, PUT.class, DELETE.class);

    private void performDocCheck(DocCheckResult docCheckResult, Reflections reflections) {
        // true selects the Spring MVC mapping annotations, false the JAX-RS ones.
        Set<Class<? extends Annotation>> restAnnotations = (springMvc) ? springMvcAnnotations : jaxRsAnnotations;

        // Every annotation writes into the same result, so the total count and the map accumulate
        // across the whole set.
        restAnnotations.stream().forEach(restAnnotation -> scanMethodsForMissingDocs(reflections, restAnnotation, docCheckResult));

        // Each method key is printed once, followed by its sorted messages.
        if (!docCheckResult.getMissingDocApiCountMap().isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : docCheckResult.getMissingDocApiCountMap().entrySet()) {
                LOG.quiet("\n***API Documentation Missing*** for method={}", entry.getKey());
                entry.getValue().stream().forEach(message -> LOG.quiet("=> {}", message));
            }
        }
    }

    /**
     * Only TaskExecutionException escapes the try. Any other exception, including the
     * StopExecutionException from validation, is logged; it fails the task when
     * failExecutionOnErrors is set, else the task goes on with whatever was collected so far.
     */
    @TaskAction
    public void docCheck() {
        long start = System.currentTimeMillis();
        DocCheckResult docCheckResult = new DocCheckResult();

        try {
            Set<String> scanPackagesSet = TaskInputHelper.getAllScanPackages(scanPackages);

            validateInputParameters(scanPackagesSet);

            LOG.quiet("api doc check task started. scanPackages={} springMvc={} failExecutionOnErrors={}",
                    scanPackages, springMvc, failExecutionOnErrors);

            List<URL> urls = getUrls();

            // try-with-resources closes the loader once scanning ends; Reflections and the scanned
            // Method objects are used only inside this block.
            try (URLClassLoader urlClassLoader = new URLClassLoader(urls.toArray(new URL[0]))) {
                ConfigurationBuilder configurationBuilder = getConfigurationBuilder(urls, urlClassLoader, scanPackagesSet);

                Reflections reflections = getReflections(configurationBuilder);

                performDocCheck(docCheckResult, reflections);
            }

        } catch (TaskExecutionException ex) {
            // Rethrown unchanged so the generic handler below does not catch and wrap it a second
            // time.
            throw ex;
        } catch (Exception ex) {
            LOG.error("error while performing api doc check", ex);
            if (failExecutionOnErrors) {
                throw new TaskExecutionException(this, ex);
            }
        }

        // The timing and the result log still run after a logged error, so a partial result is
        // reported.
        docCheckResult.setTimeInMs(System.currentTimeMillis() - start);

        LOG.quiet("api doc check task complete. result={}", docCheckResult);

        // Missing documentation fails the task only when the flag is set. With the flag off, an
        // error caught above ends here with whatever entries had been collected.
        if (failExecutionOnErrors && !docCheckResult.getMissingDocApiCountMap().isEmpty()) {
            throw new TaskExecutionException(this,
                    new Throwable("Found APIs missing swagger documentation"));
        }
    }

    private Reflections getReflections(ConfigurationBuilder configurationBuilder) {
        Reflections reflections = new Reflections(configurationBuilder);

        LOG.debug("configured reflections urls={}", reflections.getConfiguration().getUrls());
        reflections.getConfiguration().getUrls().stream().forEach(path -> LOG.debug("===path: " + path.toString() + "==="));
        return reflections;
    }

    private ConfigurationBuilder getConfigurationBuilder(List<URL> urls, URLClassLoader urlClassLoader, Set<String> scanPackagesSet) {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.addClassLoader(urlClassLoader);
        configurationBuilder.addUrls(urls);
        // Limits scanned inputs to classes under the given package prefixes, e.g. com.example.api
        // also takes in classes in com.example.api.v1.
        configurationBuilder.filterInputsBy(new FilterBuilder().includePackage(scanPackagesSet.toArray(new String[0])));
        // The method annotation scanner builds the index that getMethodsAnnotatedWith reads later.
        configurationBuilder.addScanners(new MethodAnnotationsScanner());
        // Super types outside the scanned inputs are not pulled into the index.
        configurationBuilder.setExpandSuperTypes(false);
        return configurationBuilder;
    }

    private List<URL> getUrls() throws MalformedURLException {
        SourceSetContainer sourceSets = getProject().getConvention().getPlugin(JavaPluginConvention.class).getSourceSets();

        // Only the main source set's class output is scanned; test classes are left out.
        Set<File> classesDirs = sourceSets.getByName("main").getOutput().getClassesDirs().getFiles();

        LOG.info("Configurations=" + getProject().getConfigurations().getAsMap());

        // copies the runtime dependencies into build/lib so they can be put on the scan class path
        getProject().copy(copySpec -> {
            // getByName throws if the project has no configuration named runtime.
            copySpec.from(getProject().getConfigurations().getByName("runtime"));
            copySpec.into(getProject().getBuildDir() + "/lib");
        });

        File libDir = new File(getProject().getBuildDir().getAbsolutePath() + "/lib");
        // Every file in build/lib is put on the path, including any left there by earlier builds.
        Set<File> libFiles = Arrays.stream(libDir.listFiles()).collect(Collectors.toSet());

        List<URL> urls = Lists.newArrayList();

        // Dependency entries come before the class directories in the returned list.
        for (File libFile : libFiles) {
            URL url = libFile.toURI().toURL();
            LOG.info("lib: {}", url);
            urls.add(url);
        }
        for (File classesDir : classesDirs) {
            LOG.quiet("dir-path:{} exists?: {}", classesDir.getAbsolutePath(), classesDir.exists());

            // A class directory is added only if it exists and has entries, so a project with no
            // compiled classes gets only its dependencies scanned.
            if (classesDir.exists() && classesDir.isDirectory()) {
                if (classesDir.listFiles() != null && classesDir.listFiles().length > 0) {
                    URL url = classesDir.toURI().toURL();
                    LOG.quiet("adding: {}", url.getPath());
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    private void validateInputParameters(Set<String> scanPackages) {
        // The set is empty for null, empty or comma-only scanPackages, e.g. " , ," gives an empty
        // set.
        if (scanPackages.isEmpty() || springMvc == null) {
            LOG.error("one or more task properties(scanPackages, springMvc) are not set properly");
            throw new StopExecutionException("[Task]doc-check: one or more task properties(scanPackages, springMvc) are not set properly");
        }
    }

    private void scanMethodsForMissingDocs(Reflections reflections, Class<? extends Annotation> annotation, DocCheckResult docCheckResult) {
        Set<Method> methods = reflections.getMethodsAnnotatedWith(annotation);
        // Counts every annotated method, documented or not, added to the totals from earlier
        // annotations.
        docCheckResult.setTotalApiCount(docCheckResult.getTotalApiCount() + methods.size());

        methods.stream().forEach(method -> {
                    // A TreeSet keeps each method's messages sorted and drops duplicates.
                    Set<String> messageSetPerMethod = Sets.newTreeSet();
                    Set<String> methodAnnotationSet = getMethodAnnotations(method);

                    if (!methodAnnotationSet.contains(API_OPERATION)) {
                        addToMessageSet(messageSetPerMethod, new StringBuilder("annotation ").append(API_OPERATION).append(" is missing"));
                    }

                    // Either the container annotation or a single response annotation satisfies
                    // this check.
                    if (!methodAnnotationSet.contains(API_RESPONSES)
                            && !methodAnnotationSet.contains(API_RESP)) {
                        addToMessageSet(messageSetPerMethod, new StringBuilder("annotations ").append(API_RESPONSES).append(" or ").append(API_RESP).append(" should be present"));
                    }

                    // Parameters are inspected only when neither implicit-parameter annotation is
                    // present; if either is, no parameter check runs.
                    if (!methodAnnotationSet.contains(API_PARAMS)
                            && !methodAnnotationSet.contains(API_PARAM)) {
                        Parameter[] methodParameters = method.getParameters();
                        // Keyed by parameter name; without the -parameters compiler flag the names
                        // are arg0, arg1 and so on, and the TreeMap orders them by name.
                        Map<String, Set<String>> paramMap = Maps.newTreeMap();

                        Arrays.stream(methodParameters).forEach(param -> {
                            Set<String> paramAnnotationSet = Arrays.stream(param.getAnnotations())
                                    .map(ann -> ann.annotationType().getCanonicalName())
                                    .collect(Collectors.toSet());
                            paramMap.put(param.getName(), paramAnnotationSet);
                        });

                        // A method with no parameters is reported here, e.g. a GET list() with
                        // only ApiOperation and ApiResponses still gets this message.
                        if (paramMap.isEmpty()) {
                            addToMessageSet(messageSetPerMethod, new StringBuilder("annotations ").append(API_PARAMS).append(" or ").append(API_PARAM).append(" should be present"));
                        } else {
                            paramMap.entrySet().stream().forEach(entry -> {
                                // A parameter passes with ApiParam or ApiIgnore, e.g.
                                // list(@RequestParam int page) yields "parameter=page should have
                                // annotation ..." (or arg0 when names are not compiled in).
                                if (!entry.getValue().contains(ApiParam.class.getCanonicalName())
                                        && !entry.getValue().contains(ApiIgnore.class.getCanonicalName())) {
                                    addToMessageSet(messageSetPerMethod, new StringBuilder("parameter=").append(entry.getKey()).append(" should have annotation ").append(ApiParam.class.getCanonicalName()).append(" or ").append(ApiIgnore.class.getCanonicalName()));
                                }
                            });
                        }
                    }

                    if (!messageSetPerMethod.isEmpty()) {
                        // The key looks like "com.example.Foo.list | GetMapping". Overloads with
                        // the same name and annotation share a key and its sorted message set.
                        docCheckResult.getMissingDocApiCountMap().computeIfAbsent(
                                new StringBuilder(method.getDeclaringClass().getCanonicalName()).append(".").append(method.getName())
                                        .append(" | ").append(annotation.getSimpleName()).toString(), key -> Sets.newTreeSet()
                        ).addAll(messageSetPerMethod);
                    }
                }
        );
    }

    private void addToMessageSet(Set<String> messageSetPerMethod, StringBuilder messageBuilder) {
        messageSetPerMethod.add(messageBuilder.toString());
    }

    private Set<String> getMethodAnnotations(Method method) {
        // Only annotations on the method itself are read, so class-level Swagger annotations do
        // not satisfy any check.
        Set<String> methodAnnotationSet = Arrays.stream(method.getDeclaredAnnotations())
                .map(declaredAnnotation -> declaredAnnotation.annotationType().getCanonicalName())
                .collect(Collectors.toSet());
        LOG.debug("method=" + method.getName() + "| methodAnnotationSet=" + methodAnnotationSet);
        return methodAnnotationSet;
    }

    /**
     * The input annotation registers this value with Gradle as a task input.
     */
    @Input
    public String getScanPackages() {
        return scanPackages;
    }

    public void setScanPackages(String scanPackages) {
        this.scanPackages = scanPackages;
    }

    @Input
    public Boolean getSpringMvc() {
        return springMvc;
    }

    public void setSpringMvc(Boolean springMvc) {
        this.springMvc = springMvc;
    }

    /**
     * Unboxing means a null argument throws a NullPointerException.
     */
    public void setFailExecutionOnErrors(Boolean failExecutionOnErrors) {
        this.failExecutionOnErrors = failExecutionOnErrors;
    }

}
