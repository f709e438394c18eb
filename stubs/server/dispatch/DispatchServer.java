// Stand-in for the taxi dispatch server that the driver app talks to (the real one is not to be
// had here): a small HTTP server on this machine that keeps one driver's state in memory.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
//        -Dexec.mainClass=dispatch.DispatchServer -Dexec.args="8080 stubs/server/sample.json"
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POSTed JSON {"action": ..., ...} with {"success": true, ...} or {"success": false,
 * "message": ...}. Its input (rates, tariffs, open orders, long-trip orders, offers) is read at
 * start; every answer is computed from it and the actions so far.
 */
public class DispatchServer {

    private final JSONObject rates, tariffs;
    private final JSONArray orders, longOrders, offers;
    private final JSONArray trips = new JSONArray();
    private final LinkedList<JSONObject> history = new LinkedList<>();   // newest first
    private int nextGroupId = 1;
    private HttpServer http;

    public DispatchServer(JSONObject input) {
        rates = input.optJSONObject("rates") != null ? input.optJSONObject("rates") : new JSONObject();
        tariffs = input.optJSONObject("tariffs") != null ? input.optJSONObject("tariffs") : new JSONObject();
        orders = array(input, "orders");
        longOrders = array(input, "long_orders");
        offers = array(input, "offers");
    }

    private static JSONArray array(JSONObject o, String key) {
        return o.optJSONArray(key) != null ? o.optJSONArray(key) : new JSONArray();
    }

    public static void main(String[] args) throws Exception {
        String input = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        int port = new DispatchServer(new JSONObject(input)).start(Integer.parseInt(args[0]));
        System.out.println("Dispatch server on http://127.0.0.1:" + port + "/");
    }

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject res;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            res = answer(new JSONObject(body.isEmpty() ? "{}" : body));
        } catch (JSONException e) {
            res = refuse("Noto'g'ri so'rov");
        }
        byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized JSONObject answer(JSONObject req) throws JSONException {
        String action = req.optString("action");
        long now = System.currentTimeMillis();
        if (action.equals("sync")) {
            JSONArray shown = new JSONArray();
            for (int i = 0; i < trips.length(); i++) {
                JSONObject t = new JSONObject(trips.getJSONObject(i).toString());
                if ("paused".equals(t.getString("status")))
                    t.put("pending_wait_cost", parkingCost(t, now));
                shown.put(t);
            }
            return ok().put("orders", orders).put("long_orders", longOrders).put("offers", offers)
                .put("trips", shown).put("settings", rates);
        }
        if (action.equals("get_order_history")) return ok().put("orders", new JSONArray(history));
        if (action.equals("accept_order")) {
            int id = req.optInt("order_id");
            JSONObject order = take(orders, id);
            if (order == null) order = take(longOrders, id);
            if (order == null) return refuse("Bu buyurtmani boshqa haydovchi olgan");
            newTrip(order);
            return ok();
        }
        if (action.equals("accept_offer") || action.equals("reject_offer")) {
            JSONObject offer = take(offers, req.optInt("order_id"));
            if (offer == null) return refuse("Taklif topilmadi");
            if (action.equals("accept_offer")) newTrip(offer);
            return ok();
        }
        int tripIndex = -1;
        for (int i = 0; i < trips.length(); i++)
            if (trips.getJSONObject(i).getInt("group_order_id") == req.optInt("group_order_id")) tripIndex = i;
        if (tripIndex < 0) return refuse("Safar topilmadi");
        JSONObject t = trips.getJSONObject(tripIndex);
        String status = t.getString("status");
        switch (action) {
            case "driver_arrived":
                if (!"assigned".equals(status)) return refuse("Safar allaqachon boshlangan");
                t.put("is_arrived", true).put("arrived_at", format(now));
                return ok();
            case "start_order":
                if (!"assigned".equals(status)) return refuse("Safar allaqachon boshlangan");
                if (t.getBoolean("is_arrived")) {
                    long waited = minutesSince(t.getString("arrived_at"), now);
                    t.put("wait_cost", t.getDouble("wait_cost") + paidMinutes(waited, "free_wait_minutes")
                        * rates.optDouble("wait_cost_per_minute", 0));
                }
                t.put("status", "in_progress");
                return ok();
            case "pause_trip":
                if (!"in_progress".equals(status)) return refuse("Safar yo'lda emas");
                t.put("status", "paused").put("pause_start_time", format(now));
                return ok();
            case "resume_trip":
                if (!"paused".equals(status)) return refuse("Safar pauzada emas");
                endPause(t, now);
                return ok();
            case "complete_order": {
                if ("assigned".equals(status)) return refuse("Safar hali boshlanmagan");
                if ("paused".equals(status)) endPause(t, now);
                double fare = t.getInt("is_taximeter") == 1
                    ? Math.max(t.getDouble("min_price"), tieredPrice(t, req.optDouble("distance_km", 0)))
                    : t.getDouble("price");
                double waitCost = t.getDouble("wait_cost");
                toHistory(tripIndex, "completed", fare + waitCost, now);
                return ok().put("total_price", fare + waitCost).put("wait_cost", waitCost);
            }
            case "cancel_order":
                toHistory(tripIndex, "cancelled", 0, now);
                return ok();
            default:
                return refuse("Noma'lum amal: " + action);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject refuse(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes and returns the entry with this order_id, or null when there is none. */
    private static JSONObject take(JSONArray list, int orderId) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optInt("order_id") == orderId) return (JSONObject) list.remove(i);
        }
        return null;
    }

    /** The accepted order becomes one of this driver's trips, priced by its tariff. */
    private void newTrip(JSONObject order) throws JSONException {
        String tariffName = order.optString("tariff", "");
        JSONObject tariff = tariffs.optJSONObject(tariffName) != null ? tariffs.optJSONObject(tariffName) : new JSONObject();
        JSONArray tiers = tariff.optJSONArray("km_tiers") != null ? tariff.optJSONArray("km_tiers") : new JSONArray();
        int taximeter = tariff.optInt("is_taximeter", 0);
        double price = order.optDouble("price", 0);
        JSONObject client = new JSONObject().put("phone", order.optString("client_phone", ""))
            .put("origin", order.optString("from_zone", "-")).put("destination", order.optString("to_zone", "-"));
        JSONObject t = new JSONObject()
            .put("group_order_id", nextGroupId++)
            .put("status", "assigned").put("is_arrived", false)
            .put("arrived_at", JSONObject.NULL).put("pause_start_time", JSONObject.NULL)
            .put("is_ekonom", tariffName.toLowerCase(Locale.ROOT).contains("ekonom"))
            .put("order_ids", new JSONArray().put(order.optInt("order_id")))
            .put("start_zone", order.optString("from_zone", "-")).put("end_zone", order.optString("to_zone", "-"))
            .put("price", price)
            .put("total_price", taximeter == 1 ? tariff.optDouble("base_price", 0) : price)
            .put("wait_cost", 0.0).put("pending_wait_cost", 0.0)
            .put("is_taximeter", taximeter)
            .put("base_price", tariff.optDouble("base_price", 0)).put("min_price", tariff.optDouble("min_price", 0))
            .put("price_per_km", tariff.optDouble("price_per_km", 0)).put("km_tiers", tiers.toString())
            .put("clients_info", new JSONArray().put(client))
            .put("client_location_lat", order.optDouble("client_location_lat", 0))
            .put("client_location_lon", order.optDouble("client_location_lon", 0));
        trips.put(t);
    }

    /** Each tier but the last covers at most 1 km; the last (or the first isRest) takes the rest. */
    private static double tieredPrice(JSONObject t, double km) throws JSONException {
        JSONArray tiers = new JSONArray(t.getString("km_tiers"));
        if (tiers.length() == 0) return t.getDouble("base_price") + km * t.getDouble("price_per_km");
        double price = t.getDouble("base_price");
        for (int i = 0; i < tiers.length() && km > 0; i++) {
            JSONObject tier = tiers.getJSONObject(i);
            boolean last = i == tiers.length() - 1 || tier.optBoolean("isRest", false);
            double part = last ? km : Math.min(km, 1.0);
            price += part * tier.optDouble("price", 0);
            km -= part;
        }
        return price;
    }

    private double parkingCost(JSONObject t, long now) throws JSONException {
        long parked = minutesSince(t.getString("pause_start_time"), now);
        return paidMinutes(parked, "free_parking_minutes") * rates.optDouble("parking_cost_per_minute", 0);
    }

    private long paidMinutes(long minutes, String freeKey) {
        return Math.max(0, minutes - rates.optInt(freeKey, 0));
    }

    /** The parking so far, past its free minutes, moves into wait_cost. */
    private void endPause(JSONObject t, long now) throws JSONException {
        t.put("wait_cost", t.getDouble("wait_cost") + parkingCost(t, now));
        t.put("status", "in_progress").put("pause_start_time", JSONObject.NULL).put("pending_wait_cost", 0.0);
    }

    private void toHistory(int tripIndex, String status, double price, long now) throws JSONException {
        JSONObject t = (JSONObject) trips.remove(tripIndex);
        history.addFirst(new JSONObject().put("order_ids", t.get("order_ids")).put("status", status)
            .put("price", price).put("from_zone", t.get("start_zone")).put("to_zone", t.get("end_zone"))
            .put("date", format(now)));
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static long minutesSince(String time, long now) {
        try {
            return Math.max(0, (now - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime()) / 60000);
        } catch (Exception e) {
            return 0;
        }
    }
}
