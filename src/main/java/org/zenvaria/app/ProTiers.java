/*
 * Computes quantity-based prices from tiers, each a minimum count and a unit price. parse builds
 * the list sorted by ascending min; unit picks a tier's price for a count; total and maxAffordable
 * build on unit; from finds the lowest price; ranges turns tiers into count labels. The lookups
 * assume ascending min, as parse returns.
 */
package org.zenvaria.app;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tiered-pricing math. */
public final class ProTiers {
    public static final ProTiers INSTANCE = new ProTiers();

    private ProTiers() {
    }

    /**
     * A null array yields an empty range; entries that are not objects are skipped, min is raised
     * to at least 1 and price to at least 0. If nothing parses, one tier with min 1 and price 1.0
     * is returned, so callers never get an empty list.
     */
    public final java.util.List<Tier> parse(JSONArray array) {
        List<Tier> l = new ArrayList<Tier>();
        IntRange range = RangesKt.until(0, array != null ? array.length() : 0);
        Iterator iterator = range.iterator();
        while (((IntIterator) iterator).hasNext()) {
            int idx = ((IntIterator) iterator).nextInt();
            JSONObject o = array.optJSONObject(idx);
            if (o != null) {
                l.add(new Tier(Math.max(1, o.optInt("min", 1)),
                               Math.max(0.0, o.optDouble("price"))));
            }
        }
        List<Tier> tiers = CollectionsKt.sortedWith(l,
                                     new TierMinComparator()
        );
        return tiers.isEmpty() ? CollectionsKt.listOf(new Tier(1, 1.0)) : tiers;
    }

    /**
     * Starts from the first tier's price, then takes the price of the last later tier whose min n
     * reaches. With tiers (1, 2.0), (10, 1.5), (50, 1.0): n=5 gives 2.0, n=12 gives 1.5, n=60
     * gives 1.0. The first tier's min is never checked, so n below it still gets its price.
     */
    public final double unit(List<Tier> t, int n) {
        Intrinsics.checkNotNullParameter(t, "t");
        java.util.Iterator<Tier> itera = t.iterator();
        if (!itera.hasNext()) {
            throw new java.util.NoSuchElementException(
                    "List is empty.");
        } else {
            double price = itera.next()
                                .getPrice();
            // Finds the first later tier that n reaches; the loop after it keeps scanning so a
            // higher reached tier overrides it.
            loop:
            do {
                if (!itera.hasNext()) {
                    return price;
                }
                Tier tier = itera.next();
                Tier tier1 = tier;
                if (n < tier1.getMin()) {
                    continue loop;
                }
                price = tier1.getPrice();
                break;
            } while (true);
            while (itera.hasNext()) {
                Tier tier1 = itera.next();
                if (n >= tier1.getMin()) {
                    price = tier1.getPrice();
                }

            }
            return price;
        }
    }

    public final double total(List<Tier> t, int n) {
        Intrinsics.checkNotNullParameter(t, "t");
        // Rounds to cents: unit 0.333 with n=3 gives 0.999 * 100 = 99.9, rint 100, result 1.0. A
        // count of zero or less costs 0.
        return n > 0 ? Math.rint(unit(t, n) * (double) n * 100.0D) / 100.0D : 0.0D;
    }

    /**
     * Counts down from cap until the total fits the budget; 1e-9 absorbs floating error. A
     * negative budget returns cap unchanged. With the tiers above, budget 20 and cap 15: 22.5,
     * 21.0, then 19.5 fits, giving 13.
     */
    public final int maxAffordable(List<Tier> t, double budget, int cap) {
        Intrinsics.checkNotNullParameter(t, "t");
        if (budget < 0.0D) {
            return cap;
        }
        int n = cap;
        while (n > 0 && total(t, n) - budget > 1.0E-9D) {
            n--;
        }
        return n;
    }

    public final int maxAffordable(List<Tier> t, int budget, int cap) {
        Intrinsics.checkNotNullParameter(t, "t");
        return maxAffordable(t, (double) budget, cap);
    }

    /**
     * Lowest price across all tiers, regardless of order; throws on an empty list.
     */
    public final double from(List<Tier> t) {
        Intrinsics.checkNotNullParameter(t, "t");
        java.util.Iterator<Tier> iter = t.iterator();
        if (!iter.hasNext()) {
            throw new java.util.NoSuchElementException();
        } else {
            double minPrice = iter.next()
                                .getPrice();
            while (iter.hasNext()) {
                double p = iter.next()
                               .getPrice();
                minPrice = Math.min(minPrice, p);
            }
            return minPrice;
        }
    }

    /**
     * Each tier's upper bound is the next tier's min minus one, and the last tier gets "+". Mins
     * 1, 10, 50 give "1–9", "10–49", "50+"; mins 5 then 6 give "5" since the bounds match.
     */
    public final List<Pair<String, Double>> ranges(List<Tier> t) {
        Intrinsics.checkNotNullParameter(t, "t");
        ArrayList arraylist = new ArrayList(CollectionsKt.collectionSizeOrDefault(t, 10));
        int i = 0;
        for (Object object1 : t) {
            int i1 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Tier tier = (Tier) object1;
            Tier tier2 = null;
            if (i1 >= 0 && i1 <= CollectionsKt.getLastIndex(t)) {
                tier2 = t.get(i1);
            }
            Integer integer;
            if (tier2 != null) {
                integer = Integer.valueOf(tier2.getMin() - 1);
            } else {
                integer = null;
            }
            Integer integer1 = integer;
            int i2 = tier.getMin();
            String s;
            if (integer1 == null) {
                s = (new StringBuilder())
                            .append(i2)
                            .append("+")
                            .toString();
            } else if (integer1.intValue() == i2) {
                s = String.valueOf(tier.getMin());
            } else {
                s = (new StringBuilder())
                            .append(tier.getMin())
                            .append("–")
                            .append(integer1)
                            .toString();
            }
            Double d = Double.valueOf(tier.getPrice());
            arraylist.add(new Pair(s, d));
            i = i1;
        }
        return arraylist;
    }
}
