/*
 * Orders Tier objects by ascending min, which ProTiers.parse uses to sort its parsed tiers.
 */
package org.zenvaria.app;

import java.util.Comparator;

public final class TierMinComparator
        implements Comparator {
    @Override
    public final int compare(Object t, Object t1) {
        Integer a = Integer.valueOf(((Tier) t).getMin());
        Integer b = Integer.valueOf(((Tier) t1).getMin());
        return a == b ? 0 : ((Comparable) a).compareTo(b);
    }
}
