/*
 * Checks ProTiers pricing on lists of Tier(min, price): JSON parsing, unit and total price per
 * quantity, the largest affordable quantity, and range labels for display.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.Pair;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProTiersTest {
    private final ProTiers p = ProTiers.INSTANCE;
    private final List<Tier> t = Arrays.asList(new Tier(1, 2.0), new Tier(10, 1.5), new Tier(50, 1.0));

    @Test
    public void parseSkipsClampsSortsAndNeverEmpty() throws Exception {
        // Non-objects are skipped, min 0 is raised to 1 and price −2 to 0, then tiers sort by min;
        // an input with no object at all yields the single Tier(1, 1.0).
        JSONArray a = new JSONArray("[\"x\", {\"min\": 10, \"price\": 1.5}, 5, {\"min\": 0, \"price\": -2}, {\"min\": 5, \"price\": 2}]");
        assertEquals(Arrays.asList(new Tier(1, 0.0), new Tier(5, 2.0), new Tier(10, 1.5)), p.parse(a));
        assertEquals(Arrays.asList(new Tier(1, 1.0)), p.parse(new JSONArray("[1, \"a\", null]")));
    }

    @Test
    public void unitAndTotalAtTierEdges() {
        assertEquals(2.0, p.unit(t, 9), 0);
        assertEquals(1.5, p.unit(t, 10), 0);
        assertEquals(1.0, p.unit(t, 50), 0);
        // A quantity under the first min (2 against 5) still pays the first price; an empty list
        // throws.
        assertEquals(3.0, p.unit(Arrays.asList(new Tier(5, 3.0), new Tier(10, 1.0)), 2), 0);
        assertThrows(NoSuchElementException.class, () -> p.unit(Arrays.<Tier>asList(), 1));
        // The whole quantity pays one unit price, rounded to cents: 10 × 1.5 = 15.0 undercuts 9 ×
        // 2.0 = 18.0, and 3 × 0.333 comes out as 1.0.
        assertEquals(18.0, p.total(t, 9), 0);
        assertEquals(15.0, p.total(t, 10), 0);
        assertEquals(0.0, p.total(t, 0), 0);
        assertEquals(1.0, p.total(Arrays.asList(new Tier(1, 0.333)), 3), 0);
        assertEquals(0.12, p.total(Arrays.asList(new Tier(1, 0.125)), 1), 0);
    }

    @Test
    public void maxAffordableAndRanges() {
        // With 14.99, the quantities 10 (15.0), 9 (18.0) and 8 (16.0) are over budget, so 7 (14.0)
        // wins; a negative budget returns the cap 20.
        assertEquals(10, p.maxAffordable(t, 15.0, 20));
        assertEquals(10, p.maxAffordable(t, 16, 20));
        assertEquals(7, p.maxAffordable(t, 14.99, 20));
        assertEquals(0, p.maxAffordable(t, 0, 20));
        assertEquals(20, p.maxAffordable(t, -1.0, 20));
        List<Pair<String, Double>> r = p.ranges(Arrays.asList(
                new Tier(1, 3.0), new Tier(5, 2.5), new Tier(6, 2.0), new Tier(10, 1.0)));
        // Each label runs from its min to the next min minus 1 and collapses to one number when
        // the two are equal; the last tier gets a plus.
        assertEquals(Arrays.asList("1\u20134", "5", "6\u20139", "10+"),
                Arrays.asList(r.get(0).getFirst(), r.get(1).getFirst(), r.get(2).getFirst(), r.get(3).getFirst()));
        assertEquals(2.5, r.get(1).getSecond(), 0);
    }
}
