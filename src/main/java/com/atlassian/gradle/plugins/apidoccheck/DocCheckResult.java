/*
 * Holds the outcome of one doc-check run: how many REST methods were scanned, how long the scan
 * took, and a map of missing-documentation messages for each method. DocCheckTask fills it in and
 * reads the map to decide whether to fail.
 */
package com.atlassian.gradle.plugins.apidoccheck;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class DocCheckResult {
    /**
     * Summed over each mapping annotation scanned, so a method carrying two mapping annotations is
     * counted twice.
     */
    private int totalApiCount;
    private long timeInMs;

    /*
        Key-> API name( class-canonicalname.method-name | annotation-simplename )
        Value-> Set of swagger documentation messages
    */
    private Map<String, Set<String>> missingDocApiCountMap = Maps.newConcurrentMap();

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DocCheckResult{");
        sb.append("totalApiCount=").append(totalApiCount);
        // Reports the number of map keys, not the number of messages, so overloads sharing a key
        // count once.
        sb.append(", missingDocApiCount=").append(missingDocApiCountMap.size());
        sb.append(", timeInMs=").append(timeInMs);
        sb.append('}');
        return sb.toString();
    }

    public int getTotalApiCount() {
        return totalApiCount;
    }

    public void setTotalApiCount(int totalApiCount) {
        this.totalApiCount = totalApiCount;
    }

    public long getTimeInMs() {
        return timeInMs;
    }

    public void setTimeInMs(long timeInMs) {
        this.timeInMs = timeInMs;
    }

    public Map<String, Set<String>> getMissingDocApiCountMap() {
        // Returns the live map, which DocCheckTask adds to directly through computeIfAbsent.
        return missingDocApiCountMap;
    }

    public void setMissingDocApiCountMap(Map<String, Set<String>> missingDocApiCountMap) {
        this.missingDocApiCountMap = missingDocApiCountMap;
    }
}
