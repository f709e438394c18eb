/*
 * Main screen holding the four tab fragments and the server sync loop. onCreate adds all fragments
 * up front and switches between them by hiding and showing, so each one keeps its views and data.
 * While the activity is resumed, syncRunnable calls doSync at once and then every
 * SYNC_INTERVAL_MS. Each answer updates the tariff fields, hands the lists to the fragments, and
 * plays a sound when an order ID missing from the previous answer appears. Other classes read the
 * tariffs through the getters and switch to the trips tab through goToTripsTab.
 */
package uz.ziyogo.driver;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.ziyogo.driver.api.ApiClient;
import uz.ziyogo.driver.fragment.HistoryFragment;
import uz.ziyogo.driver.fragment.MyTripsFragment;
import uz.ziyogo.driver.fragment.OrdersFragment;
import uz.ziyogo.driver.service.OrderSoundPlayer;

/**
 * Asosiy ekran: to'rt tab (buyurtmalar, uzoq yo'l, safarlarim, tarix). Serverdan holatni
 * ochilganda va ekran ko'rinib turganda har SYNC_INTERVAL_MS da oladi va fragmentlarga beradi.
 */
public class MainActivity extends AppCompatActivity {

    private static final long SYNC_INTERVAL_MS = 10000;
    /**
     * Index of tripsFragment in screens, which matches the tab order.
     */
    private static final int TAB_TRIPS = 2;

    private TabLayout tabLayout;
    private Fragment[] screens;
    private OrdersFragment ordersFragment, longTripFragment;
    private MyTripsFragment tripsFragment;
    private HistoryFragment historyFragment;
    /**
     * Package-private; created in onCreate and released in onDestroy.
     */
    OrderSoundPlayer soundPlayer;

    // Kutish va stoyanka tariflari (server aytmaguncha TripAdapter'dagi standart qiymatlar)
    private int freeWaitMinutes = 3;
    private int waitCostPerMinute = 500;
    private int freeParkingMinutes = 0;
    private int parkingCostPerMinute = 500;

    /**
     * Order IDs from the previous successful sync. It starts empty, so the first answer that has
     * any order plays the sound.
     */
    private Set<Integer> knownOrderIds = new HashSet<>();
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            doSync();
            // The next run is scheduled 10 s after this one starts, not after its answer arrives,
            // because doSync only queues the request.
            syncHandler.postDelayed(this, SYNC_INTERVAL_MS);
        }
    };

    /** Masalan 13300 -> "13 300 so'm". */
    public static String formatPrice(double price) {
        // Rounds to the nearest whole number and groups digits with spaces: 1234567.6 rounds to
        // 1234568, formats as "1,234,568", then becomes "1 234 568 so'm". Locale.US fixes the
        // comma as the separator before it is swapped.
        return String.format(Locale.US, "%,d", Math.round(price)).replace(',', ' ') + " so'm";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        soundPlayer = new OrderSoundPlayer();

        ordersFragment   = OrdersFragment.newInstance(false);
        longTripFragment = OrdersFragment.newInstance(true);
        tripsFragment    = new MyTripsFragment();
        historyFragment  = new HistoryFragment();
        screens = new Fragment[]{ordersFragment, longTripFragment, tripsFragment, historyFragment};

        // Adding every fragment once and hiding all but the first keeps index i the same in
        // screens, in the fragment manager and in the tabs. commitNow makes the fragments and
        // their views exist before the tabs are built.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < screens.length; i++) {
            tx.add(R.id.fragment_container, screens[i]);
            if (i > 0) tx.hide(screens[i]);
        }
        tx.commitNow();

        tabLayout = findViewById(R.id.tab_layout);
        int[] titles = {R.string.tab_orders, R.string.tab_long, R.string.tab_trips, R.string.tab_history};
        for (int title : titles) tabLayout.addTab(tabLayout.newTab().setText(title));
        // The listener is added after the tabs, so the automatic selection of the first tab does
        // not go through it; the transaction above already shows only screen 0.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                for (int i = 0; i < screens.length; i++) {
                    if (i == tab.getPosition()) t.show(screens[i]); else t.hide(screens[i]);
                }
                t.commitNow();
                // History is fetched only when its tab is opened, never by the sync.
                if (screens[tab.getPosition()] == historyFragment) historyFragment.loadHistory();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Taksimetr uchun joylashuv ruxsati
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting runs the first sync on the next looper turn. A resume after a pause restarts the
        // loop that onPause removed.
        syncHandler.post(syncRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes pending runs only; a request already sent still delivers its answer to this
        // activity.
        syncHandler.removeCallbacks(syncRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPlayer.release();
    }

    /** Serverdan joriy holatni oladi; xatoda ekranlar o'zgarmaydi. */
    public void doSync() {
        ApiClient.getInstance(this).sync(new ApiClient.ApiResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject rates = data.optJSONObject("settings");
                if (rates != null) {
                    // Each rate keeps its current value when the server omits it, so a partial
                    // settings object changes only the fields it names.
                    freeWaitMinutes      = rates.optInt("free_wait_minutes", freeWaitMinutes);
                    waitCostPerMinute    = rates.optInt("wait_cost_per_minute", waitCostPerMinute);
                    freeParkingMinutes   = rates.optInt("free_parking_minutes", freeParkingMinutes);
                    parkingCostPerMinute = rates.optInt("parking_cost_per_minute", parkingCostPerMinute);
                }
                JSONArray orders = data.optJSONArray("orders");
                JSONArray longOrders = data.optJSONArray("long_orders");
                JSONArray offers = data.optJSONArray("offers");
                // Offers go only to the orders tab; the long-trip tab gets null for them.
                ordersFragment.updateOrders(orders, offers);
                longTripFragment.updateOrders(longOrders, null);
                tripsFragment.updateTrips(data.optJSONArray("trips"));

                // Oldingi sync'da bo'lmagan buyurtma kelsa, ohang chalinadi
                Set<Integer> ids = new HashSet<>();
                for (JSONArray list : new JSONArray[]{orders, longOrders, offers}) {
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject o = list.optJSONObject(i);
                        // An order without order_id counts as ID 0.
                        if (o != null) ids.add(o.optInt("order_id"));
                    }
                }
                // The sound plays if any current ID was absent from the last sync. IDs that
                // disappear don't count, but because the set is replaced each time, an ID that
                // disappears and returns plays it again.
                if (!knownOrderIds.containsAll(ids)) soundPlayer.play();
                knownOrderIds = ids;
            }
            @Override public void onError(String error) {}
        });
    }

    public void goToTripsTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(TAB_TRIPS);
        // Selecting the tab runs the listener, which shows the trips screen.
        if (tab != null) tab.select();
    }

    public int getFreeWaitMinutes() { return freeWaitMinutes; }
    public int getWaitCostPerMinute() { return waitCostPerMinute; }
    public int getFreeParkingMinutes() { return freeParkingMinutes; }
    public int getParkingCostPerMinute() { return parkingCostPerMinute; }
}
