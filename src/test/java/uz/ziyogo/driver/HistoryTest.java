/*
 * Tests the order history tab, at index 3, against actions posted through the harness. The first
 * load shows the progress bar and a pull-to-refresh does not. Completed and cancelled orders list
 * newest first, with icon, route, date and price. An empty history and a failed request each put
 * their own text in the empty-text view.
 */
package uz.ziyogo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Each test builds its own harness, because the tests start from different inputs, so tearDown
     * relies on every test assigning it.
     */
    private Harness h;

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Empty-state text of the history screen; both the no-history text and the error text are read
     * here.
     */
    private String empty() {
        return Harness.text(h.screen(3).findViewById(R.id.tv_empty));
    }

    @Test
    public void completedAndCancelledOrdersShowNewestFirst() throws Exception {
        h = new Harness();
        // These four actions take one trip from acceptance through arrival and start to
        // completion. The test assumes the accepted order becomes trip 1. Only complete_order uses
        // distance_km, to price the trip by its tiers.
        for (String action : new String[]{"accept_order", "driver_arrived", "start_order", "complete_order"})
            h.post("{action:'" + action + "',order_id:101,group_order_id:1,distance_km:3.4}");
        ((TabLayout) h.activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // the first load shows the progress bar
        assertEquals(View.VISIBLE, h.screen(3).findViewById(R.id.progress_bar).getVisibility());
        // The bar is checked again only after the first load has filled the list, so the check
        // sees the finished state.
        Harness.waitFor(() -> h.rows(3).size() == 1);
        assertEquals(View.GONE, h.screen(3).findViewById(R.id.progress_bar).getVisibility());
        // Order 102 becomes the driver's second trip and is cancelled right away, so it becomes
        // the newest history entry.
        h.post("{action:'accept_order',order_id:102}");
        h.post("{action:'cancel_order',group_order_id:2}");
        // A refresh started by pulling must keep the progress bar hidden, unlike the first load.
        h.pull(3);
        assertEquals(View.GONE, h.screen(3).findViewById(R.id.progress_bar).getVisibility());
        Harness.waitFor(() -> h.rows(3).size() == 2);
        String date = ((TextView) h.rows(3).get(0).findViewById(R.id.tv_date)).getText().toString();
        // The date is not known ahead, so its format is checked first, and the value is then
        // reused to build the expected row.
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The cancelled trip is newest, so it is row 0, with the ❌ icon and a price of 0.
        assertEquals("❌ | Sergeli → Olmazor | " + date + " | 0 so'm", Harness.text(h.rows(3).get(0)));
        // 3.4 km on the Ekonom tiers: 5000 + 3000 + 2500 + 1.4 × 2000
        assertTrue(Harness.text(h.rows(3).get(1)).startsWith("✅ | Chilonzor → Yunusobod | "));
        // The price uses a space as thousands separator: 13300 shows as "13 300 so'm".
        assertEquals("13 300 so'm", Harness.text(h.rows(3).get(1).findViewById(R.id.tv_price)));
    }

    @Test
    public void noPastOrdersShowTheEmptyTextAndAStoppedServerTheError() throws Exception {
        // With "{}" as input nothing is ever completed, so the history starts empty.
        h = new Harness("{}");
        h.rows(3);
        Harness.waitFor(() -> "Tarix bo'sh".equals(empty()));
        // After the server stops, the refresh request fails and the error text replaces the empty
        // text in the same view.
        h.server.stop();
        h.pull(3);
        Harness.waitFor(() -> "Xatolik yuz berdi".equals(empty()));
    }
}
