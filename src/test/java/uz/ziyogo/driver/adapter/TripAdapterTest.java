package uz.ziyogo.driver.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripAdapterTest {
    private static final String TIERS = "[{price:3000},{price:2500},{price:2000}]";

    @Test
    public void tieredPriceRule() {
        // each tier but the last covers 1 km, the last takes the rest
        assertEquals(13300, TripAdapter.calcTieredPrice(3.4, 5000, TIERS, 0, 9999), 1e-6);
        assertEquals(6500, TripAdapter.calcTieredPrice(0.5, 5000, TIERS, 0, 9999), 1e-6);
        // an isRest tier takes the rest before the list ends
        assertEquals(5000 + 3000 + 2.4 * 2500,
            TripAdapter.calcTieredPrice(3.4, 5000, "[{price:3000},{price:2500,isRest:true},{price:2000}]", 0, 9999), 1e-6);
        // never below the min price
        assertEquals(8000, TripAdapter.calcTieredPrice(0.5, 5000, TIERS, 8000, 9999), 1e-6);
        // no tiers, or tiers that are no JSON: base plus the price per km
        assertEquals(5000 + 2 * 1500, TripAdapter.calcTieredPrice(2, 5000, "[]", 0, 1500), 1e-6);
        assertEquals(7000, TripAdapter.calcTieredPrice(2, 5000, "not json", 7000, 500), 1e-6);
    }
}
