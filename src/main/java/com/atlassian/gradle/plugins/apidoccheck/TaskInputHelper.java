/*
 * Parses the comma-separated scanPackages property into a set of trimmed, non-empty package names;
 * DocCheckTask stops the run when the set is empty.
 */
package com.atlassian.gradle.plugins.apidoccheck;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.springframework.util.StringUtils;

public final class TaskInputHelper {
    private static final Logger  LOG = Logging.getLogger(TaskInputHelper.class);

    private TaskInputHelper() {
    }

    public static Set<String> getAllScanPackages(String scanPackageList) {
        // Null or empty input yields a new empty set.
        if(StringUtils.isEmpty(scanPackageList)) {
            return new HashSet<>();
        }

        scanPackageList = scanPackageList.trim();

        // E.g. " a.b , ,c.d,a.b" gives {a.b, c.d}: entries are trimmed, blanks are dropped and
        // duplicates merge.
        Set<String> scanPackageSet = Arrays.stream(scanPackageList.split(","))
                .map(String::trim)
                .filter(s -> !StringUtils.isEmpty(s))
                .collect(Collectors.toSet());

        LOG.debug("normalized scan package set={}", scanPackageSet);

        return scanPackageSet;
    }
}
