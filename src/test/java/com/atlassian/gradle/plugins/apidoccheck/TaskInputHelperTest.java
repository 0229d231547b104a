/*
 * Checks that TaskInputHelper.getAllScanPackages splits on commas, trims each entry, drops blank
 * and duplicate entries, and returns an empty set for null or empty input.
 */
package com.atlassian.gradle.plugins.apidoccheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class TaskInputHelperTest {
    @Test
    public void getAllScanPackagesTrimsAndDropsBlanksAndDuplicates() {
        assertEquals(ImmutableSet.of("a.b", "c.d"), TaskInputHelper.getAllScanPackages(" a.b, ,c.d,a.b "));
        assertTrue(TaskInputHelper.getAllScanPackages(null).isEmpty());
        assertTrue(TaskInputHelper.getAllScanPackages("").isEmpty());
    }
}
