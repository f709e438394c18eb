/*
 * Shared HTTP client for the dispatch server. Every action goes through post, which builds the
 * JSON body, sends it on one background thread, parses the reply and calls back on the main
 * thread. The named methods only fill in the action name and its parameters.
 */
package uz.ziyogo.driver.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import uz.ziyogo.driver.R;

/**
 * Dispetcher serveri bilan aloqa. Har bir amal JSON so'rov sifatida POST qilinadi:
 * {"action": ..., parametrlar...}. Javob {"success": true, ...} yoki {"success": false,
 * "message": ...}. So'rovlar fon oqimida, javoblar asosiy oqimda keladi.
 */
public class ApiClient {

    public interface ApiResponse {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    private static ApiClient instance;

    private final Context context;
    /**
     * One thread runs requests one after another in the order they are posted, so a sync and an
     * accept never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient(Context context) {
        // Keeps the application context so the shared instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ApiClient getInstance(Context context) {
        // Only the first caller's context is used; the contexts of later calls are ignored.
        if (instance == null) instance = new ApiClient(context);
        return instance;
    }

    /** The server's address: the "server_url" setting, else the server_url string resource. */
    private String serverUrl() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("server_url", context.getString(R.string.server_url));
    }

    public void post(String action, Map<String, Object> params, ApiResponse callback) {
        // Read on the calling thread when the request is queued, so a changed setting takes effect
        // from the next request.
        String url = serverUrl();
        executor.execute(() -> {
            try {
                // A null map sends only the action. "action" is put last and replaces any key of
                // that name in params.
                JSONObject body = new JSONObject(params == null ? new HashMap<>() : params);
                body.put("action", action);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Status 400 and above reads the error stream, so the server's JSON message can
                // still be shown; a null stream leaves the body empty.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream s = in) {
                        byte[] chunk = new byte[8192];
                        for (int n; (n = s.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                    }
                }
                // An empty or non-JSON body throws here and ends in the generic error message
                // below.
                JSONObject res = new JSONObject(buf.toString("UTF-8"));
                // A missing or false success flag counts as failure and reports the server's
                // message, or the generic one.
                if (res.optBoolean("success")) {
                    mainHandler.post(() -> callback.onSuccess(res));
                } else {
                    String msg = res.optString("message", context.getString(R.string.error_occurred));
                    mainHandler.post(() -> callback.onError(msg));
                }
            } catch (Exception e) {
                // Any exception, from connecting, I/O or JSON, reports the same generic message,
                // still on the main thread.
                String msg = context.getString(R.string.error_occurred);
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    /**
     * Builds the one-ID body used by most order actions; key names which ID the server expects.
     */
    private void postOrder(String action, String key, int id, ApiResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, id);
        post(action, params, callback);
    }

    /** Ochiq buyurtmalar, takliflar, safarlar va tariflar. */
    public void sync(ApiResponse callback) {
        post("sync", null, callback);
    }

    public void getOrderHistory(ApiResponse callback) {
        post("get_order_history", null, callback);
    }

    public void acceptOrder(int orderId, ApiResponse callback) {
        postOrder("accept_order", "order_id", orderId, callback);
    }

    public void acceptOffer(int orderId, ApiResponse callback) {
        postOrder("accept_offer", "order_id", orderId, callback);
    }

    public void rejectOffer(int orderId, ApiResponse callback) {
        postOrder("reject_offer", "order_id", orderId, callback);
    }

    public void driverArrived(int groupId, ApiResponse callback) {
        postOrder("driver_arrived", "group_order_id", groupId, callback);
    }

    public void startOrder(int groupId, ApiResponse callback) {
        postOrder("start_order", "group_order_id", groupId, callback);
    }

    public void pauseTrip(int groupId, ApiResponse callback) {
        postOrder("pause_trip", "group_order_id", groupId, callback);
    }

    public void resumeTrip(int groupId, ApiResponse callback) {
        postOrder("resume_trip", "group_order_id", groupId, callback);
    }

    /** price is the taximeter's price, or null when the card showed none. */
    public void completeOrder(int groupId, double distKm, Double price, ApiResponse callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("group_order_id", groupId);
        params.put("distance_km", distKm);
        // Without a price the key is left out entirely rather than sent as null.
        if (price != null) params.put("taximeter_price", price);
        post("complete_order", params, callback);
    }

    public void cancelOrder(int groupId, ApiResponse callback) {
        postOrder("cancel_order", "group_order_id", groupId, callback);
    }
}
