/*
 * Takes one accepted trip through its card on the trips tab. It covers arrival and the waiting
 * timer, start, the taximeter fed by simulated GPS fixes, pause and resume, completion with the
 * receipt, and removal. Every test begins with order 101 accepted and synced, so its card is row 0
 * of tab 2. Button action1 moves the trip forward and action2 completes or ends it. Expected
 * distances come from Location.distanceBetween over the same STEP, so prices follow the real step
 * length. Some tests pass trips straight to MyTripsFragment.updateTrips to set states and times
 * the server flow can't quickly reach.
 */
package uz.ziyogo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uz.ziyogo.driver.fragment.MyTripsFragment;
import uz.ziyogo.driver.manager.TripManager;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    private static final double STEP = 0.0085;   // degrees of latitude between two fixes, under 1 km
    private Harness h;
    /**
     * Latitude of the last fix; it starts at the client location and grows by STEP on each drive.
     */
    private double lat = 41.28;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.post("{action:'accept_order',order_id:101}");
        // doSync brings the accepted trip in at once, without waiting for the interval sync.
        h.activity.doSync();
        Harness.waitFor(() -> h.rows(2).size() == 1);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private String card() {
        return Harness.text(h.rows(2).get(0));
    }

    /** Presses a button of the trip card and waits for the card to show the text. */
    private void press(int button, String shows) {
        // The row is looked up again on every press, because the card is rebound as its state
        // changes.
        Harness.click(h.rows(2).get(0), button);
        Harness.waitFor(() -> card().contains(shows));
    }

    private void startTrip() {
        // The first press marks arrival and the second starts the trip.
        press(R.id.btn_action1, "Kutilmoqda");
        press(R.id.btn_action1, "SAFARDA");
    }

    /** A second later, the device reports a fix STEP further north. */
    private void drive() {
        // Advancing the clock one second before each fix spaces the fixes apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat += STEP);
        fix.setLongitude(69.2);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        Harness.waitFor(() -> true);
    }

    private static double stepMeters() {
        float[] d = new float[1];
        // Distance in metres of one STEP north from the start point, by Android's own formula. Per
        // the field's comment it is under 1000.
        Location.distanceBetween(41.28, 69.2, 41.28 + STEP, 69.2, d);
        return d[0];
    }

    @Test
    public void cardShowsTheTripAndArrivedStartsTheWaitingTimer() {
        assertEquals("EKONOM | 101 | 🚗 Yo'lda | Chilonzor | Yunusobod | 5 000 so'm | 0.00 km | Kutish: 0 so'm"
            + " | 📞 Chilonzor → Yunusobod | Xarita | 📍 Yetib keldim | Bekor", card());
        press(R.id.btn_action1, "⏳ Kutilmoqda | Chilonzor");
        assertTrue(card(), card().contains("Mijoz kutilmoqda | 00:0"));
        assertTrue(card(), card().contains("Bepul (3 daq qoldi) | 📞"));

        ((ViewGroup) h.rows(2).get(0).findViewById(R.id.phones_layout)).getChildAt(0).performClick();
        Intent dial = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+998901234567", dial.getDataString());
        Harness.click(h.rows(2).get(0), R.id.btn_map);
        Intent geo = shadowOf(h.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:41.28,69.2?q=41.28,69.2", geo.getDataString());
    }

    @Test
    public void startRunsTheTaximeterOnGpsFixes() {
        startTrip();
        drive();
        drive();
        // After two fixes the distance is one step: the first fix only sets the starting point.
        double km = stepMeters() / 1000;
        // One step is under 1 km, so all of it is charged on the first tier, at 3000 per km, above
        // the 5000 base.
        assertTrue(card(), card().contains(MainActivity.formatPrice(5000 + 3000 * km)
            + String.format(Locale.US, " | %.2f km | Kutish: 0 so'm", km)));
        drive();
        // Two steps pass 1 km. The first tier is charged in full at 3000, and the remaining 2·km −
        // 1 at the second tier's 2500.
        assertTrue(card(), card().contains(MainActivity.formatPrice(5000 + 3000 + 2500 * (2 * km - 1))));
    }

    @Test
    public void pauseStopsTheTaximeterAndShowsParkingResumeGoesOn() {
        startTrip();
        drive();
        drive();
        // The pause is taken after one step has been counted; parking starts with 2 free minutes.
        press(R.id.btn_action1, "⏸ PAUZADA");
        assertTrue(card(), card().contains("Stoyanka (Pauza) | 00:0"));
        assertTrue(card(), card().contains("Bepul (2 daq qoldi)"));
        drive();
        String km = String.format(Locale.US, "%.2f km", stepMeters() / 1000);
        // A fix during the pause leaves the distance at one step.
        assertTrue(card(), card().contains(km));
        press(R.id.btn_action1, "▶ SAFARDA");
        drive();
        // The first fix after resuming only sets a new starting point, so the distance is still
        // one step; the fix after it adds the second step.
        assertTrue(card(), card().contains(km));
        drive();
        assertTrue(card(), card().contains(String.format(Locale.US, "%.2f km", 2 * stepMeters() / 1000)));
    }

    @Test
    public void anAssignedTaximeterCardStaysAtTheBasePriceWhileAnotherTripRuns() throws Exception {
        startTrip();
        // The trips fragment is third in the fragment manager's list.
        MyTripsFragment trips = (MyTripsFragment) h.activity.getSupportFragmentManager().getFragments().get(2);
        // Trip 1 is running with a single tier of 3000 per km. Trip 2 is an assigned taximeter
        // trip with a 7000 base. km_tiers is passed as a JSON string.
        trips.updateTrips(new JSONArray("[{group_order_id:1,status:'in_progress',is_taximeter:1,base_price:5000,"
            + "km_tiers:'[{price:3000}]'},{group_order_id:2,status:'assigned',is_taximeter:1,base_price:7000}]"));
        drive();
        drive();
        // A single tier is also the last, so it takes the whole distance: 5000 + 3000 × metres /
        // 1000 = 5000 + 3 × metres.
        assertTrue(Harness.text(h.rows(2).get(0)), Harness.text(h.rows(2).get(0)).contains(
            MainActivity.formatPrice(5000 + 3 * stepMeters())));
        // The assigned taximeter trip gets no distance from the fixes, so it shows its base price
        // and 0.00 km.
        assertTrue(Harness.text(h.rows(2).get(1)), Harness.text(h.rows(2).get(1)).contains("7 000 so'm | 0.00 km"));
    }

    @Test
    public void answersThatArriveAfterTheDriverLeftStillDriveTheTaximeter() {
        // The taximeter is a singleton, so its distance can be read across the reopened
        // activities.
        TripManager taximeter = TripManager.getInstance(h.activity);
        press(R.id.btn_action1, "Kutilmoqda");
        // As the test name says, each press is made through reopen so its answer arrives after the
        // activity that sent it is gone. The taximeter must still follow it.
        h.reopen(() -> Harness.click(h.rows(2).get(0), R.id.btn_action1));   // start
        drive();
        drive();
        double km = taximeter.getDistanceKm();
        assertEquals(stepMeters() / 1000, km, 1e-3);
        h.reopen(() -> Harness.click(h.rows(2).get(0), R.id.btn_action1));   // pause
        drive();
        // Zero tolerance: a fix during the pause adds nothing at all.
        assertEquals(km, taximeter.getDistanceKm(), 0);
        h.reopen(() -> {
            Harness.click(h.rows(2).get(0), R.id.btn_action2);   // complete
            Harness.confirm();
            shadowOf(Looper.getMainLooper()).idle();   // the dialog hands on the press
        });
        // Completion resets the taximeter distance to 0 and removes the card.
        assertEquals(0.0, taximeter.getDistanceKm(), 0);
        assertTrue(h.rows(2).isEmpty());
    }

    @Test
    public void completeSendsDistanceAndShowsTheServersReceipt() {
        startTrip();
        drive();
        drive();
        press(R.id.btn_action2, "🏁 Tugatish");   // already shown; the confirm dialog opens
        Harness.confirm();
        // under 1 km the tiers give less than the tariff's min_price of 8000
        Harness.waitFor(() -> ("Yo'l haqi: 8 000 so'm\nKutish/Pauza: 0 so'm\n\nJAMI: 8 000 so'm").equals(Harness.dialogMessage()));
        // Completion resets the taximeter's distance to zero.
        assertEquals(0.0, TripManager.getInstance(h.activity).getDistanceKm(), 0);
        Harness.waitFor(() -> h.rows(2).isEmpty());
    }

    @Test
    public void cancelAfterConfirmRemovesTheTripAndClearsTheTaximeter() {
        startTrip();
        drive();
        drive();
        Harness.click(h.rows(2).get(0), R.id.btn_action2);
        Harness.confirm();
        Harness.waitFor(() -> h.rows(2).isEmpty());
        assertEquals(0.0, TripManager.getInstance(h.activity).getDistanceKm(), 0);
    }

    @Test
    public void timerShowsFreeMinutesLeftThenTheCostAtTheServersRates() throws Exception {
        // Same pattern as the dates the trips carry, in the US locale so the digits are ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        MyTripsFragment trips = (MyTripsFragment) h.activity.getSupportFragmentManager().getFragments().get(2);
        // The times are set whole minutes plus 2 seconds back, so the elapsed time is 5, 4 and 1
        // full minutes even if the test runs a little slowly.
        trips.updateTrips(new JSONArray("[{group_order_id:1,status:'assigned',is_arrived:true,arrived_at:'"
            + f.format(new Date(now - 5 * 60000 - 2000)) + "'},{group_order_id:2,status:'paused',pause_start_time:'"
            + f.format(new Date(now - 4 * 60000 - 2000)) + "'},{group_order_id:3,status:'assigned',is_arrived:true,"
            + "arrived_at:'" + f.format(new Date(now - 60000 - 2000)) + "'}]"));
        Harness.waitFor(() -> h.rows(2).size() == 3);
        // waiting: 3 free minutes, then 500 a minute; parking: 2 free minutes, then 400 a minute
        assertTrue(Harness.text(h.rows(2).get(0)).contains("Mijoz kutilmoqda | 05:0"));
        assertTrue(Harness.text(h.rows(2).get(0)).contains(" | 1 000 so'm"));
        // Parking 4 minutes with 2 free gives 2 × 400 = 800.
        assertTrue(Harness.text(h.rows(2).get(1)).contains("Stoyanka (Pauza) | 04:0"));
        assertTrue(Harness.text(h.rows(2).get(1)).contains(" | 800 so'm"));
        // One minute of waiting leaves 2 of the 3 free minutes.
        assertTrue(Harness.text(h.rows(2).get(2)).contains(" | Bepul (2 daq qoldi)"));
    }
}
