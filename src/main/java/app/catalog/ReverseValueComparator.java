package app.catalog;

import java.util.Comparator;

import app.data.CacheEntry;

import kotlin.comparisons.ComparisonsKt;

/**
 * Sorts CacheEntry objects by accessCount, highest first, because second is compared before first.
 * Other argument types throw ClassCastException.
 */
public final class ReverseValueComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Integer secondCount;
        Integer firstCount;
        // Missing counts are treated as zero
        return ComparisonsKt.compareValues(
                (secondCount = ((CacheEntry) second).accessCount) != null ? secondCount.intValue() : 0,
                (firstCount = ((CacheEntry) first).accessCount) != null ? firstCount.intValue() : 0);
    }
}
