/*
 * Orders cache entries by access count from highest to lowest, because the second entry's count is
 * passed to Integer.compare first.
 */
package app.catalog;

import java.util.Comparator;

import app.data.CacheEntry;

public final class ReverseValueComparator implements Comparator<CacheEntry> {
    /**
     * Example: counts 5 and 2 give Integer.compare(2, 5), which is negative, so the entry with 5
     * sorts first.
     */
    @Override
    public final int compare(CacheEntry first, CacheEntry second) {
        // Missing counts are treated as zero
        return Integer.compare(
                second.accessCount != null ? second.accessCount : 0,
                first.accessCount != null ? first.accessCount : 0);
    }
}
