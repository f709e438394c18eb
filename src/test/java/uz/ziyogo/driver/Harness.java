package uz.ziyogo.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import dispatch.DispatchServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uz.ziyogo.driver.api.ApiClient;
import uz.ziyogo.driver.manager.TripManager;

/** Starts the dispatch server stand-in on a test input, points the app at it and launches it. */
final class Harness {
    static final String INPUT = "{rates:{free_wait_minutes:3,wait_cost_per_minute:500,free_parking_minutes:2,"
        + "parking_cost_per_minute:400},tariffs:{Ekonom:{is_taximeter:1,base_price:5000,min_price:8000,"
        + "price_per_km:2000,km_tiers:[{price:3000},{price:2500},{price:2000,isRest:true}]}},"
        + "orders:[{order_id:101,tariff:'Ekonom',price:12000,from_zone:'Chilonzor',to_zone:'Yunusobod',"
        + "num_passengers:2,client_phone:'+998 90 123-45-67',client_location_lat:41.28,client_location_lon:69.2},"
        + "{order_id:102,tariff:'Standart',price:18000,from_zone:'Sergeli',to_zone:'Olmazor'}],"
        + "long_orders:[{order_id:201,tariff:'Uzoq yo\\'l',price:250000,from_zone:'Toshkent',to_zone:'Samarqand'}],"
        + "offers:[{order_id:301,price:22000,from_zone:'Mirobod',to_zone:'Yakkasaroy'}]}";

    final DispatchServer server;
    final String url;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Harness(String input) throws Exception {
        for (Class<?> c : new Class<?>[]{ApiClient.class, TripManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new DispatchServer(new JSONObject(input));
        url = "http://127.0.0.1:" + server.start(0) + "/";
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();
        open();
    }

    /** Launches MainActivity and waits for its first sync. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the driver answers the start's location request with yes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = controller.get();
        // the first sync has arrived when the orders tab shows rows or its empty text
        waitFor(() -> rows(0).size() > 0 || screen(0).findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    Harness() throws Exception {
        this(INPUT);
    }

    /**
     * The driver presses something and leaves the app before the server answers, then opens it
     * again: the answer reaches the left screen before the new first sync.
     */
    void reopen(Runnable press) {
        synchronized (server) {   // the server answers only once the screen is gone
            press.run();
            controller.pause().stop().destroy();
        }
        open();
    }

    void close() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs the main looper (a little fake time each round) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The root view of tab i: orders, long trips, my trips, history. */
    View screen(int i) {
        return activity.getSupportFragmentManager().getFragments().get(i).getView();
    }

    /** Opens tab i, as the driver would, and returns the rows that its list shows. */
    List<View> rows(int i) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        if (tabs.getSelectedTabPosition() != i) tabs.getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView rv = screen(i).findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        if (rv.getVisibility() != View.VISIBLE) return rows;
        for (int k = 0; k < rv.getChildCount(); k++) rows.add(rv.getChildAt(k));
        return rows;
    }

    /** All visible texts of a view, joined by " | ". */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                String t = text(((ViewGroup) v).getChildAt(k));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }

    /** The driver pulls tab i's list down. */
    void pull(int i) throws Exception {
        SwipeRefreshLayout swipe = screen(i).findViewById(R.id.swipe_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    /** Presses "Ha" on the confirmation dialog that is showing. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Posts an action to the server directly, as another driver's app would. */
    JSONObject post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
