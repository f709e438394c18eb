/*
 * Shows available orders and incoming offers in one list. It has two modes chosen by newInstance's
 * flag, and in the code here the flag only changes the empty-list text. Rows arrive through
 * updateOrders. Pulling to refresh asks MainActivity to sync and hides the indicator at once,
 * without waiting for the result. Accepting an order needs a confirmation dialog, while accepting
 * an offer does not. Both call the server and on success sync and switch to the trips tab.
 * Rejecting an offer only syncs, and its errors are dropped.
 */
package uz.ziyogo.driver.fragment;

import android.os.Bundle;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.ziyogo.driver.MainActivity;
import uz.ziyogo.driver.R;
import uz.ziyogo.driver.adapter.OrderAdapter;
import uz.ziyogo.driver.api.ApiClient;

public class OrdersFragment extends Fragment implements OrderAdapter.OnOrderClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;
    private OrderAdapter adapter;
    private boolean isLongTrip = false;

    /**
     * The flag goes into the arguments bundle, which the framework restores when it recreates the
     * fragment, so onCreate reads it back from there.
     */
    public static OrdersFragment newInstance(boolean isLongTrip) {
        OrdersFragment f = new OrdersFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_long_trip", isLongTrip);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments or the key is absent, the fragment falls back to the regular,
        // non-long mode.
        if (getArguments() != null)
            isLongTrip = getArguments().getBoolean("is_long_trip", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_orders, container, false);
        recyclerView  = v.findViewById(R.id.recycler_view);
        swipeRefresh  = v.findViewById(R.id.swipe_refresh);
        tvEmpty       = v.findViewById(R.id.tv_empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OrderAdapter(this);
        recyclerView.setAdapter(adapter);

        // The empty text is picked once per view from the mode: no_long for long trips, no_orders
        // otherwise.
        tvEmpty.setText(isLongTrip ? R.string.no_long : R.string.no_orders);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(() -> {
            // Outside MainActivity a swipe does nothing but clear the indicator.
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).doSync();
            // The indicator is cleared right after doSync is called, so it does not track when new
            // data arrives.
            swipeRefresh.setRefreshing(false);
        });
        return v;
    }

    public void updateOrders(JSONArray orders, JSONArray offers) {
        if (adapter == null || !isAdded()) return;
        adapter.setData(orders, offers);
        // The list counts as empty only when both arrays are null or empty. For example, 0 orders
        // and 2 offers still show the list.
        boolean isEmpty = (orders == null || orders.length() == 0)
            && (offers  == null || offers.length()  == 0);
        tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAcceptOrder(int orderId) {
        // Ordinary orders ask for confirmation first, unlike offers, which are accepted in a
        // single tap.
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.btn_accept)
            .setMessage(R.string.confirm_accept)
            .setPositiveButton("Ha", (d, w) -> {
                ApiClient api = ApiClient.getInstance(requireContext());
                api.acceptOrder(orderId, new ApiClient.ApiResponse() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // When the answer arrives after detach, getActivity is null, the check
                        // fails, and nothing happens.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).doSync();
                            ((MainActivity) getActivity()).goToTripsTab();
                        }
                    }
                    @Override
                    public void onError(String error) {
                        // Errors appear in a dialog only while the fragment is attached.
                        if (isAdded())
                            new AlertDialog.Builder(requireContext())
                                .setMessage(error)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            })
            .setNegativeButton("Yo'q", null)
            .show();
    }

    @Override
    public void onAcceptOffer(int orderId) {
        ApiClient api = ApiClient.getInstance(requireContext());
        // Accepting an offer has the same success and error handling as accepting an order, only
        // without the dialog.
        api.acceptOffer(orderId, new ApiClient.ApiResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).doSync();
                    ((MainActivity) getActivity()).goToTripsTab();
                }
            }
            @Override
            public void onError(String error) {
                if (isAdded())
                    new AlertDialog.Builder(requireContext())
                        .setMessage(error)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    @Override
    public void onRejectOffer(int orderId) {
        ApiClient api = ApiClient.getInstance(requireContext());
        // A rejected offer only triggers a sync and stays on this tab. A failed reject is ignored
        // without any message.
        api.rejectOffer(orderId, new ApiClient.ApiResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).doSync();
            }
            @Override
            public void onError(String error) {}
        });
    }
}
