/*
 * Exercises the new-orders tab on the harness's default data. Accepting order #101 goes through a
 * confirm dialog and then switches to the trips tab at index 2. A refused accept shows the
 * server's message in a dialog and stays on tab 0. An offer is accepted or rejected with a single
 * press, and the map button's target depends on which navigator apps the package manager reports.
 */
package uz.ziyogo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * 0 is the new-orders tab and 2 the trips tab.
     */
    private int selectedTab() {
        return ((TabLayout) h.activity.findViewById(R.id.tab_layout)).getSelectedTabPosition();
    }

    @Test
    public void acceptOrderAfterConfirmLandsOnTripsTabWithTheTrip() {
        // Row 1 is order #101; row 0 is the offer.
        Harness.click(h.rows(0).get(1), R.id.btn_accept);
        Harness.confirm();
        Harness.waitFor(() -> selectedTab() == 2 && h.rows(2).size() == 1);
        assertTrue(Harness.text(h.rows(2).get(0)).contains("Chilonzor | Yunusobod"));
        assertFalse(Harness.text(h.rows(0).get(1)).contains("#101"));
    }

    @Test
    public void refusedAcceptShowsTheServersMessage() throws Exception {
        // Order 101 is taken elsewhere, but no sync runs before the press, so the list still shows
        // it and the accept is refused.
        h.post("{action:'accept_order',order_id:101}");
        Harness.click(h.rows(0).get(1), R.id.btn_accept);
        Harness.confirm();
        Harness.waitFor(() -> "Bu buyurtmani boshqa haydovchi olgan".equals(Harness.dialogMessage()));
        // A refused accept leaves the driver on the new-orders tab.
        assertEquals(0, selectedTab());
    }

    @Test
    public void acceptOfferLandsOnTripsTab() {
        // Unlike an order, accepting an offer needs no confirm step here.
        Harness.click(h.rows(0).get(0), R.id.btn_accept_offer);
        Harness.waitFor(() -> selectedTab() == 2 && h.rows(2).size() == 1);
        assertTrue(Harness.text(h.rows(2).get(0)).contains("Mirobod | Yakkasaroy"));
    }

    @Test
    public void rejectOfferRemovesIt() {
        Harness.click(h.rows(0).get(0), R.id.btn_reject_offer);
        // The list goes from 3 rows to 2 once the offer is gone.
        Harness.waitFor(() -> h.rows(0).size() == 2);
        assertFalse(Harness.text(h.screen(0)).contains("Mirobod"));
    }

    /** An app in the package manager that opens the scheme's links. */
    static void install(String pkg, String scheme) {
        // A VIEW filter in the DEFAULT category with this data scheme, so an intent for the scheme
        // resolves to the package's activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        // The activity is registered first because the filter is attached to a known component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void mapButtonNavigatesToTheClientWithYandexThenGoogleThenAChooser() {
        Harness.click(h.rows(0).get(1), R.id.btn_map);
        // With no navigator installed, a chooser wraps a geo: intent for the client location
        // 41.28, 69.2.
        Intent chooser = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent geo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:41.28,69.2?q=41.28,69.2", geo.getDataString());

        // With only the Google Maps navigation scheme resolvable, its intent is started directly,
        // in driving mode.
        install("com.google.android.apps.maps", "google.navigation");
        Harness.click(h.rows(0).get(1), R.id.btn_map);
        assertEquals("google.navigation:q=41.28,69.2&mode=d",
            shadowOf(h.activity).getNextStartedActivity().getDataString());

        // With both navigators installed, Yandex is preferred.
        install("ru.yandex.yandexnavi", "yandexnavi");
        Harness.click(h.rows(0).get(1), R.id.btn_map);
        assertEquals("yandexnavi://build_route_on_map?lat_to=41.28&lon_to=69.2",
            shadowOf(h.activity).getNextStartedActivity().getDataString());
    }
}
