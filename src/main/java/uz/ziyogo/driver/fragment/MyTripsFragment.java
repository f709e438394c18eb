/*
 * Lists the driver's active trips and turns each row action into a server call. On success it
 * drives the shared taximeter from TripManager and asks MainActivity to sync. The taximeter
 * changes only inside success callbacks, so a rejected request leaves it as it was. While the
 * fragment is resumed, a main-thread runnable refreshes the adapter's timers once per second and
 * TripManager feeds it distance updates. Both stop in onPause, so nothing ticks or listens while
 * it is in the background. The trip rows themselves arrive from outside through updateTrips.
 */
package uz.ziyogo.driver.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.ziyogo.driver.MainActivity;
import uz.ziyogo.driver.R;
import uz.ziyogo.driver.adapter.TripAdapter;
import uz.ziyogo.driver.api.ApiClient;
import uz.ziyogo.driver.manager.TripManager;

/**
 * Acts as the click target for every row button and as a listener for TripManager's distance
 * updates.
 */
public class MyTripsFragment extends Fragment implements TripAdapter.OnTripActionListener, TripManager.TripUpdateListener {

    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private TripAdapter adapter;
    /**
     * The handler is bound to the main looper, so the runnable can touch the adapter's views
     * safely.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trips, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        tvEmpty      = v.findViewById(R.id.tv_empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TripAdapter(this);
        recyclerView.setAdapter(adapter);

        // Taksimetr uchun timer
        timerHandler  = new Handler(Looper.getMainLooper());
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.updateTimers();
                // Reposts itself 1000 ms later, so it ticks once a second until onPause removes
                // it.
                timerHandler.postDelayed(this, 1000);
            }
        };
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each post here is matched by removeCallbacks in onPause, so across pause and resume only
        // one timer loop runs.
        timerHandler.post(timerRunnable);
        // Registering here and unregistering in onPause limits distance updates to the time the
        // screen is visible.
        TripManager.getInstance(requireContext()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
        TripManager.getInstance(requireContext()).removeListener(this);
    }

    @Override
    public void onDistanceUpdated(double distanceMeters) {
        // Passes the raw distance in meters on to the adapter, which does its own display of it.
        if (adapter != null) adapter.updateDistance(distanceMeters);
    }

    public void updateTrips(JSONArray trips) {
        // A call before onCreateView or after detach is dropped.
        if (adapter == null || !isAdded()) return;
        adapter.setData(trips);
        boolean empty = trips == null || trips.length() == 0;
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private MainActivity getMain() {
        // Returns null when the host is some other activity or the fragment is detached. Each
        // caller checks for null before calling doSync.
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    // ── Trip actions ──────────────────────────────────────────────────────────

    @Override
    public void onArrived(int groupId) {
        // Marking arrival leaves the taximeter alone and only refreshes the data on success.
        ApiClient.getInstance(requireContext()).driverArrived(groupId,
            new ApiClient.ApiResponse() {
                @Override public void onSuccess(JSONObject data) {
                    if (getMain() != null) getMain().doSync();
                }
                @Override public void onError(String error) { showError(error); }
            });
    }

    @Override
    public void onStart(int groupId) {
        // The taximeter starts only after the server accepts the start, so a failed request leaves
        // it idle. It is taken now, so that an answer after the fragment is detached still reaches it.
        TripManager taximeter = TripManager.getInstance(requireContext());
        ApiClient.getInstance(requireContext()).startOrder(groupId, new ApiClient.ApiResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                // Taksimetrni ishga tushir
                taximeter.startNewTrip();
                if (getMain() != null) getMain().doSync();
            }
            @Override public void onError(String error) { showError(error); }
        });
    }

    @Override
    public void onPauseTrip(int groupId) {
        // As in onStart, the taximeter is captured before the request, so the callback does not
        // need the fragment's context.
        TripManager taximeter = TripManager.getInstance(requireContext());
        ApiClient.getInstance(requireContext()).pauseTrip(groupId, new ApiClient.ApiResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                // Taksimetr to'xtasin
                taximeter.stopTaximeter();
                if (getMain() != null) getMain().doSync();
            }
            @Override public void onError(String error) { showError(error); }
        });
    }

    @Override
    public void onResumeTrip(int groupId) {
        TripManager taximeter = TripManager.getInstance(requireContext());
        ApiClient.getInstance(requireContext()).resumeTrip(groupId, new ApiClient.ApiResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                // Taksimetr davom etsin
                taximeter.startTaximeter();
                if (getMain() != null) getMain().doSync();
            }
            @Override public void onError(String error) { showError(error); }
        });
    }

    @Override
    public void onComplete(int groupId) {
        // Nothing is sent until the driver confirms. Distance and price are read at the moment of
        // confirmation, not when the button was first pressed.
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.btn_complete)
            .setMessage(R.string.confirm_complete)
            .setPositiveButton("Ha", (d, w) -> {
                // Taksimetr masofasini yuborish
                TripManager taximeter = TripManager.getInstance(requireContext());
                // This is the taximeter's distance in km at the time of confirmation, and it is
                // sent along with the completion.
                double distKm = taximeter.getDistanceKm();
                // Taksimetr narxini yuborish
                Double currentPrice = null;
                // currentPrice stays null when the adapter is gone, and it is passed on to
                // completeOrder as null.
                if (adapter != null) currentPrice = adapter.getCurrentTaximeterPrice();
                ApiClient.getInstance(requireContext()).completeOrder(
                    groupId, distKm, currentPrice,
                    new ApiClient.ApiResponse() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            // Taksimetrni tozala
                            taximeter.reset();
                            if (getMain() != null) getMain().doSync();
                            // The receipt is built from the server's answer, not from the local
                            // taximeter, which has just been reset.
                            showReceipt(data);
                        }
                        @Override public void onError(String error) { showError(error); }
                    });
            })
            .setNegativeButton("Yo'q", null)
            .show();
    }

    @Override
    public void onCancel(int groupId) {
        // The taximeter is captured before the dialog opens. The reset happens only if the server
        // accepts the cancel.
        TripManager taximeter = TripManager.getInstance(requireContext());
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.btn_cancel)
            .setMessage(R.string.confirm_cancel)
            .setPositiveButton("Ha", (d, w) ->
                ApiClient.getInstance(requireContext()).cancelOrder(groupId,
                    new ApiClient.ApiResponse() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            taximeter.reset();
                            if (getMain() != null) getMain().doSync();
                        }
                        @Override public void onError(String error) { showError(error); }
                    }))
            .setNegativeButton("Yo'q", null)
            .show();
    }

    @Override
    public void onCall(String phone) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // Any failure to start it is ignored.
            Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            startActivity(in);
        } catch (Exception ignored) {}
    }

    private void showReceipt(JSONObject data) {
        // The dialog needs an attached context, so a late answer after detach shows nothing.
        if (!isAdded()) return;
        try {
            double total    = data.optDouble("total_price", 0);
            double waitCost = data.optDouble("wait_cost", 0);
            // Missing keys count as 0. For example, total 50000 and wait_cost 8000 give a fare of
            // 42000. With no wait_cost the whole total is shown as the fare.
            double net      = total - waitCost;
            String msg = "Yo'l haqi: " + MainActivity.formatPrice(net) +
                "\nKutish/Pauza: " + MainActivity.formatPrice(waitCost) +
                "\n\nJAMI: " + MainActivity.formatPrice(total);
            new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.trip_completed) + " ✅")
                .setMessage(msg)
                .setPositiveButton("Yopish", null)
                .show();
        } catch (Exception ignored) {}
    }

    private void showError(String error) {
        // The error is shown only while attached. Otherwise it is silently dropped.
        if (isAdded()) new AlertDialog.Builder(requireContext())
            .setMessage(error).setPositiveButton("OK", null).show();
    }
}
