/*
 * Shows the driver's order history in a pull-to-refresh list, with a centre spinner on the first
 * load and a text line for an empty result or an error. loadHistory starts the request. Each
 * outcome, whether success through updateHistory or the error branch, clears both the spinner and
 * the refresh indicator. loadHistory touches progressBar, and updateHistory uses the adapter being
 * null to tell that the view is not built, so loadHistory must only be called after onCreateView
 * has run.
 */
package uz.ziyogo.driver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.ziyogo.driver.R;
import uz.ziyogo.driver.adapter.HistoryAdapter;
import uz.ziyogo.driver.api.ApiClient;

/**
 * Screen listing the driver's past orders. The rows are filled by updateHistory, which the
 * history request's success callback hands the answer's orders.
 */
public class HistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;
    private ProgressBar progressBar;
    private HistoryAdapter adapter;
    /**
     * Set to true after the first answer of either kind. From then on loadHistory keeps the centre
     * spinner hidden, so reloads show only the swipe indicator.
     */
    private boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        tvEmpty      = v.findViewById(R.id.tv_empty);
        progressBar  = v.findViewById(R.id.progress_bar);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        // A swipe calls loadHistory directly, and the callbacks turn the indicator off again.
        swipeRefresh.setOnRefreshListener(this::loadHistory);

        return v;
    }

    public void loadHistory() {
        // requireContext throws when the fragment is detached, so the method stops here instead.
        if (!isAdded()) return;
        // On the first call loaded is false, so the spinner becomes VISIBLE. Once any answer has
        // arrived it stays GONE.
        progressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);
        ApiClient api = ApiClient.getInstance(requireContext());
        api.getOrderHistory(new ApiClient.ApiResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                loaded = true;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                updateHistory(data.optJSONArray("orders"));
            }
            @Override
            public void onError(String error) {
                loaded = true;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // The error reuses the empty-state text view. The list's own visibility is left as
                // it was.
                tvEmpty.setText(R.string.error_occurred);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
        // A second request is sent right after the first, without waiting for it.
        loadHistoryDirect();
    }

    /**
     * Posts "get_order_history" with a null body through the generic post call. Both callbacks are
     * empty, so its answer changes nothing on screen.
     */
    private void loadHistoryDirect() {
        ApiClient api = ApiClient.getInstance(requireContext());
        api.post("get_order_history", null, new ApiClient.ApiResponse() {
            @Override public void onSuccess(JSONObject data) {}
            @Override public void onError(String error) {}
        });
    }

    public void updateHistory(JSONArray orders) {
        // A null adapter means onCreateView has not run yet, so none of the views exist.
        if (adapter == null || !isAdded()) return;
        loaded = true;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        adapter.setData(orders);
        // optJSONArray returns null when the "orders" key is missing, so a missing key counts as
        // empty, the same as a zero-length array.
        boolean empty = orders == null || orders.length() == 0;
        // The text is set again on every update because onError may have replaced it with the
        // error message.
        tvEmpty.setText(R.string.no_history);
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
