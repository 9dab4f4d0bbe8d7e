/*
 * Holds one int count per item of the list it is built from. Callers bump slots by index, then ask
 * for the busiest slot or for how many slots exceed a threshold.
 */
package com.zalreza.android.core.util;

import java.util.List;

/**
 * Counts per slot, one slot for each item of the list it is built on (e.g. how many plays have a clip at each angle).
 */
public class IndexCounter {
    private final int[] counts;

    public IndexCounter(List<?> items) {
        // The size is fixed here. An index outside 0 to size-1 throws
        // ArrayIndexOutOfBoundsException.
        counts = new int[items.size()];
    }

    public void incrementIndex(int index) {
        counts[index]++;
    }

    /**
     * @return the slot with the highest count (the first of equals), 0 when none counts
     */
    public int highestIndex() {
        int highest = 0;
        for (int i = 1; i < counts.length; i++) {
            // The strict > keeps the first of equal counts, so {2,5,5} gives 1. An empty or
            // all-zero array gives 0.
            if (counts[i] > counts[highest])
                highest = i;
        }
        return highest;
    }

    public int numIndexesWithCountGreaterThan(int count) {
        int n = 0;
        for (int c : counts) {
            if (c > count)
                n++;
        }
        return n;
    }
}
