/*
 * Turns a list of trip JSON objects into RecyclerView cards. Each card's price block, status
 * label, colours and two action buttons depend on the trip's status, arrival flag and taximeter
 * flag. setData replaces the list and forces a full rebind, while updateTimers and updateDistance
 * send string payloads so the partial onBindViewHolder refreshes only the wait or parking clock or
 * the taximeter figures. Button taps are forwarded to the OnTripActionListener, and waiting and
 * parking tariffs are copied from MainActivity whenever a view holder is created.
 */
package uz.ziyogo.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.ziyogo.driver.MainActivity;
import uz.ziyogo.driver.R;

/**
 * RecyclerView adapteri — barcha trip kartlarini boshqaradi.
 * Status-aware tugma logikasi va countdown taymerlar bilan.
 */
public class TripAdapter extends RecyclerView.Adapter<TripAdapter.TripViewHolder> {

    /**
     * Filled only by setData and indexed directly by adapter position, so it must stay in step
     * with the notify calls that follow each change.
     */
    private final List<JSONObject> trips  = new ArrayList<>();
    private final OnTripActionListener listener;
    /**
     * Default tariffs, used until onCreateViewHolder reads real values from a MainActivity
     * context: free minutes first, then a per-minute cost for waiting (before the trip) and
     * parking (while paused).
     */
    private int   freeWaitMin  = 3;
    private int   waitCostMin  = 500;
    private int   freeParkMin  = 0;
    private int   parkCostMin  = 500;
    /**
     * Written by updateDistance and read by updateTaximeter. It stays 0 until the first update, so
     * a running taximeter card starts at the tiered price for 0 km, which is the base price.
     */
    private double currentDistanceMeters = 0.0;
    private Double currentTaximeterPrice = null;

    /**
     * Every callback except onCall receives the trip's group_order_id. onCall receives the client
     * phone with everything except digits and plus signs removed.
     */
    public interface OnTripActionListener {
        void onCall(String phone);
        void onStart(int groupOrderId);
        void onArrived(int groupOrderId);
        void onCancel(int groupOrderId);
        void onPauseTrip(int groupOrderId);
        void onResumeTrip(int groupOrderId);
        void onComplete(int groupOrderId);
    }

    public TripAdapter(OnTripActionListener listener) {
        this.listener = listener;
    }

    /**
     * One distance value is shared by every card. Only running or paused taximeter cards use it,
     * because updateTaximeter returns early for the others.
     */
    public void updateDistance(double distanceMeters) {
        this.currentDistanceMeters = distanceMeters;
        notifyItemRangeChanged(0, trips.size(), "distance_update");
    }

    public Double getCurrentTaximeterPrice() {
        return currentTaximeterPrice;
    }

    // ── Yangi data o'rnatish
    public void setData(JSONArray jsonTrips) {
        // Clearing first means a null or empty array leaves no cards. Array elements that are not
        // objects make optJSONObject return null and are skipped, so positions can be fewer than
        // jsonTrips.length().
        trips.clear();
        if (jsonTrips != null) {
            for (int i = 0; i < jsonTrips.length(); i++) {
                JSONObject obj = jsonTrips.optJSONObject(i);
                if (obj != null) trips.add(obj);
            }
        }
        // A full refresh is used because the new list may differ in size and order from the old
        // one.
        notifyDataSetChanged();
    }

    // ── Timer yangilash (countdown)
    public void updateTimers() {
        // Only the clock and cost text of each card change, so the seconds on screen advance only
        // as often as the caller invokes this method.
        notifyItemRangeChanged(0, trips.size(), "timer_update");
    }

    @Override
    public int getItemCount() { return trips.size(); }

    /**
     * Distance pricing in tiers. Each tier except the last covers at most one kilometre at its own
     * price, and the last tier, or any tier flagged isRest, charges all remaining distance. For
     * example, 2.5 km with base 5000 and tier prices 3000, 2500 and 2000 gives 5000 + 3000 + 2500
     * + 0.5 × 2000 = 11500, which is then raised to minPrice if lower.
     */
    static double calcTieredPrice(double distanceKm, double basePrice,
                                   String kmTiersJson, double minPrice, double pricePerKmFallback) {
        try {
            JSONArray tiers = new JSONArray(kmTiersJson);
            if (tiers.length() == 0) {
                // With no tiers the price is linear: base plus km times the fallback rate, floored
                // at minPrice.
                return Math.max(minPrice, basePrice + distanceKm * pricePerKmFallback);
            }
            double price = basePrice;
            double remaining = distanceKm;
            for (int i = 0; i < tiers.length(); i++) {
                // At 0 km the loop exits immediately and only the base price is charged. This also
                // stops early when the tiers outnumber the kilometres driven.
                if (remaining <= 0) break;
                JSONObject tier = tiers.getJSONObject(i);
                boolean isLast = (i == tiers.length() - 1) || tier.optBoolean("isRest", false);
                double tierPrice = tier.optDouble("price", 0);
                if (isLast) {
                    price += remaining * tierPrice;
                    break;
                }
                // A non-final tier takes whichever is smaller, one kilometre or what is left, so
                // 0.4 km remaining charges 0.4 of that tier's price.
                double tierKm = Math.min(remaining, 1.0);
                price += tierKm * tierPrice;
                remaining -= tierKm;
            }
            return Math.max(price, minPrice);
        } catch (Exception e) {
            // Any parse failure, such as kmTiersJson not being a JSON array, falls back to the
            // same linear formula as the empty-tier case.
            return Math.max(minPrice, basePrice + distanceKm * pricePerKmFallback);
        }
    }

    @NonNull
    @Override
    public TripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trip, parent, false);
        // The tariffs are adapter fields, so values read here apply to every card at its next
        // timer update. Outside a MainActivity the defaults stay in place.
        if (parent.getContext() instanceof MainActivity) {
            MainActivity ma = (MainActivity) parent.getContext();
            freeWaitMin = ma.getFreeWaitMinutes();
            waitCostMin = ma.getWaitCostPerMinute();
            freeParkMin = ma.getFreeParkingMinutes();
            parkCostMin = ma.getParkingCostPerMinute();
        }
        return new TripViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TripViewHolder holder, int position) {
        holder.bind(trips.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull TripViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind. RecyclerView may merge several payloads into
        // one call, and each is applied in turn. Unrecognised payloads change nothing.
        if (!payloads.isEmpty()) {
            for (Object payload : payloads) {
                if ("timer_update".equals(payload)) {
                    holder.updateTimer(trips.get(position));
                } else if ("distance_update".equals(payload)) {
                    holder.updateTaximeter(trips.get(position));
                }
            }
        } else {
            holder.bind(trips.get(position));
        }
    }

    // ── ViewHolder
    class TripViewHolder extends RecyclerView.ViewHolder {
        // Header
        TextView tvBadge, tvOrderIds;
        // Zone
        TextView tvFrom, tvTo;
        // Price row
        LinearLayout standardInfoLayout, taximeterLayout;
        TextView tvMainPrice, tvStatusLabel, tvWaitInfo;
        TextView tvTaximeterPrice, tvTaximeterDist, tvTaximeterWait;
        // Timer
        LinearLayout timerLayout;
        TextView     tvTimerLabel, tvTimerClock, tvTimerCost;
        // Phones
        LinearLayout phonesLayout;
        // Buttons
        Button btnAction1, btnAction2, btnMap;
        // Status strip
        View statusStrip;

        /**
         * Views are looked up once per holder and reused for every trip the holder is later bound
         * to.
         */
        TripViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBadge          = itemView.findViewById(R.id.tv_badge);
            tvOrderIds       = itemView.findViewById(R.id.tv_order_ids);
            tvFrom           = itemView.findViewById(R.id.tv_from);
            tvTo             = itemView.findViewById(R.id.tv_to);
            standardInfoLayout= itemView.findViewById(R.id.standard_info_layout);
            tvMainPrice      = itemView.findViewById(R.id.tv_main_price);
            tvStatusLabel    = itemView.findViewById(R.id.tv_status_label);
            tvWaitInfo       = itemView.findViewById(R.id.tv_wait_info);

            taximeterLayout = itemView.findViewById(R.id.taximeter_layout);
            tvTaximeterPrice = itemView.findViewById(R.id.tv_taximeter_price);
            tvTaximeterDist = itemView.findViewById(R.id.tv_taximeter_dist);
            tvTaximeterWait = itemView.findViewById(R.id.tv_taximeter_wait);
            timerLayout      = itemView.findViewById(R.id.timer_layout);
            tvTimerLabel     = itemView.findViewById(R.id.tv_timer_label);
            tvTimerClock     = itemView.findViewById(R.id.tv_timer_clock);
            tvTimerCost      = itemView.findViewById(R.id.tv_timer_cost);
            phonesLayout     = itemView.findViewById(R.id.phones_layout);
            btnAction1       = itemView.findViewById(R.id.btn_action1);
            btnAction2       = itemView.findViewById(R.id.btn_action2);
            btnMap           = itemView.findViewById(R.id.btn_map);
            statusStrip      = itemView.findViewById(R.id.status_strip);
        }

        /**
         * Holders are recycled, so each bind rewrites the badge, zones, price block, phone
         * buttons, map button, status colours and both action buttons from the given trip.
         */
        void bind(JSONObject t) {
            int     gid        = t.optInt("group_order_id");
            String  status     = t.optString("status", "assigned");
            boolean isArrived  = t.optBoolean("is_arrived", false);
            boolean isEkonom   = t.optBoolean("is_ekonom", false);
            double  totalPrice = t.optDouble("total_price", 0);
            double  waitCost   = t.optDouble("wait_cost", 0);

            // Badge
            tvBadge.setText(isEkonom ? "EKONOM" : "SAFAR");

            // Order IDs
            JSONArray oids = t.optJSONArray("order_ids");
            // Joins the ids with a comma and space, so [12, 15] becomes "12, 15".
            if (oids != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < oids.length(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(oids.optString(i));
                }
                tvOrderIds.setText(sb.toString());
            }

            // Zones
            String startZone = t.optString("start_zone", "-");
            String endZone   = t.optString("end_zone", "-");
            tvFrom.setText(startZone);
            tvTo.setText(endZone);

            // Layout Switching Taximeter vs Standard
            boolean isTaximeter = t.optInt("is_taximeter") == 1;
            // The live taximeter view is used only while the trip is running or paused. Other
            // statuses keep the standard price row unless the trip is still assigned.
            boolean isTaximeterTrigger = isTaximeter && ("in_progress".equals(status) || "paused".equals(status));
            
            if (isTaximeterTrigger) {
                taximeterLayout.setVisibility(View.VISIBLE);
                standardInfoLayout.setVisibility(View.GONE);
                updateTaximeter(t);
            } else if (isTaximeter && "assigned".equals(status)) {
                taximeterLayout.setVisibility(View.VISIBLE);
                standardInfoLayout.setVisibility(View.GONE);
                // Initial state (0 km)
                double basePrice = t.optDouble("base_price", 0);
                tvTaximeterPrice.setText(MainActivity.formatPrice(basePrice));
                tvTaximeterDist.setText("0.00 km");
                tvTaximeterWait.setText("Kutish: " + MainActivity.formatPrice(waitCost));
            } else {
                taximeterLayout.setVisibility(View.GONE);
                standardInfoLayout.setVisibility(View.VISIBLE);
                tvMainPrice.setText(MainActivity.formatPrice(totalPrice));
                tvWaitInfo.setText("Kutish: " + MainActivity.formatPrice(waitCost));
            }

            // Phones
            phonesLayout.removeAllViews();
            // The old phone buttons were removed just above, so a recycled card does not pile up
            // buttons from earlier trips.
            JSONArray clients = t.optJSONArray("clients_info");
            if (clients != null) {
                for (int i = 0; i < clients.length(); i++) {
                    JSONObject c = clients.optJSONObject(i);
                    if (c == null) continue;
                    // Keeps only digits and plus signs, so "+1 (555) 010-9999" becomes
                    // "+15550109999".
                    String phone = c.optString("phone", "").replaceAll("[^0-9+]", "");
                    String label = c.optString("origin", "") + " → " + c.optString("destination", "");
                    Button btn = new Button(itemView.getContext());
                    btn.setText("📞 " + label);
                    btn.setTextSize(13);
                    btn.setAllCaps(false);
                    // The lambda captures this iteration's phone, so each button dials its own
                    // client.
                    btn.setOnClickListener(v -> listener.onCall(phone));
                    phonesLayout.addView(btn);
                }
            }

            // Map button
            double cLat = t.optDouble("client_location_lat", 0);
            double cLon = t.optDouble("client_location_lon", 0);
            // A coordinate of exactly 0 counts as missing, and the map button appears only when
            // both latitude and longitude are non-zero.
            if (cLat != 0 && cLon != 0) {
                btnMap.setVisibility(View.VISIBLE);
                btnMap.setOnClickListener(v -> openNavigation(itemView.getContext(), cLat, cLon));
            } else {
                btnMap.setVisibility(View.GONE);
            }

            // ── Status-based UI ──
            timerLayout.setVisibility(View.GONE);

            // The timer is hidden just above, and only the waiting and paused branches show it
            // again before calling updateTimer, because updateTimer does nothing while the layout
            // is hidden.
            if ("assigned".equals(status) && !isArrived) {
                tvStatusLabel.setText("🚗 Yo'lda");
                tvStatusLabel.setTextColor(0xFFE37400);
                statusStrip.setBackgroundColor(0xFFF9AB00);
                setupButton(btnAction1, "📍 Yetib keldim", 0xFFFF9800, v -> listener.onArrived(gid));
                setupButton(btnAction2, "Bekor", 0xFFEA4335, v -> listener.onCancel(gid));

            } else if ("assigned".equals(status) && isArrived) {
                tvStatusLabel.setText("⏳ Kutilmoqda");
                tvStatusLabel.setTextColor(0xFFE37400);
                statusStrip.setBackgroundColor(0xFFF9AB00);
                timerLayout.setVisibility(View.VISIBLE);
                tvTimerLabel.setText("Mijoz kutilmoqda");
                // Fills the clock immediately so the card does not stay blank until the next
                // timer_update payload.
                updateTimer(t);
                setupButton(btnAction1, "▶ Boshlash", 0xFF34A853, v -> listener.onStart(gid));
                setupButton(btnAction2, "Bekor", 0xFFEA4335, v -> listener.onCancel(gid));

            } else if ("in_progress".equals(status)) {
                tvStatusLabel.setText("▶ SAFARDA");
                tvStatusLabel.setTextColor(0xFF34A853);
                statusStrip.setBackgroundColor(0xFF34A853);
                setupButton(btnAction1, "⏸ Pauza", 0xFFFF9800, v -> listener.onPauseTrip(gid));
                setupButton(btnAction2, "🏁 Tugatish", 0xFF1A73E8, v -> listener.onComplete(gid));

            } else if ("paused".equals(status)) {
                tvStatusLabel.setText("⏸ PAUZADA");
                tvStatusLabel.setTextColor(0xFFEA4335);
                statusStrip.setBackgroundColor(0xFFEA4335);
                // The check against the text "null" covers a JSON null stored under this key,
                // which optString returns as that word.
                String pauseStart = t.optString("pause_start_time", null);
                if (pauseStart != null && !pauseStart.equals("null")) {
                    timerLayout.setVisibility(View.VISIBLE);
                    tvTimerLabel.setText("Stoyanka (Pauza)");
                    updateTimer(t);
                }
                setupButton(btnAction1, "▶ Davom", 0xFF34A853, v -> listener.onResumeTrip(gid));
                setupButton(btnAction2, "🏁 Tugatish", 0xFF1A73E8, v -> listener.onComplete(gid));
            }
        }

        // ── Taximeter yangilash
        void updateTaximeter(JSONObject t) {
            // Same rule as bind: an assigned taximeter card keeps the base price at 0 km.
            String status = t.optString("status", "assigned");
            // Exits early for non-taximeter trips and for trips that are not running or paused.
            if (t.optInt("is_taximeter") != 1 || !("in_progress".equals(status) || "paused".equals(status))) return;
            
            double minPrice = t.optDouble("min_price", 0);
            double basePrice = t.optDouble("base_price", 0);
            double pricePerKm = t.optDouble("price_per_km", 0);
            double waitCost = t.optDouble("wait_cost", 0);
            double pendingWaitCost = t.optDouble("pending_wait_cost", 0);
            // Converts the shared distance from metres to kilometres, so 1500 m becomes 1.5 km and
            // shows as "1.50 km".
            double distKm = currentDistanceMeters / 1000.0;

            String kmTiersJson = t.optString("km_tiers", "[]");
            // The tiered distance price is computed with a floor of 0, and the recorded and
            // pending wait costs are then added on top.
            double currentPrice = calcTieredPrice(distKm, basePrice, kmTiersJson, 0, pricePerKm) + waitCost + pendingWaitCost;
            // This is a single adapter-wide field, so it holds whichever running or paused
            // taximeter card was updated last. It stays null until such a card has been refreshed.
            currentTaximeterPrice = currentPrice;
            tvTaximeterPrice.setText(MainActivity.formatPrice(currentPrice));
            tvTaximeterDist.setText(String.format(Locale.US, "%.2f km", distKm));
            tvTaximeterWait.setText("Kutish: " + MainActivity.formatPrice(waitCost + pendingWaitCost));
        }

        // ── Timer yangilash
        void updateTimer(JSONObject t) {
            // Cards without a visible timer skip all date parsing during periodic timer_update
            // refreshes.
            if (timerLayout.getVisibility() != View.VISIBLE) return;
            String status = t.optString("status", "");
            String startTimeStr = null;
            int freeMin = 0;
            int costMin = 0;

            // Chooses the start time and tariff: the arrival time with waiting rates for an
            // arrived, assigned trip, or the pause start with parking rates for a paused trip. Any
            // other status leaves startTimeStr null and returns below.
            if ("assigned".equals(status) && t.optBoolean("is_arrived")) {
                startTimeStr = t.optString("arrived_at", null);
                freeMin = freeWaitMin;
                costMin = waitCostMin;
            } else if ("paused".equals(status)) {
                startTimeStr = t.optString("pause_start_time", null);
                freeMin = freeParkMin;
                costMin = parkCostMin;
            }

            if (startTimeStr == null || startTimeStr.equals("null") || startTimeStr.isEmpty()) return;

            try {
                // The time is parsed in the device's default time zone. Replacing "T" with a space
                // lets an ISO-style value with a T separator match the same pattern.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date start = sdf.parse(startTimeStr.replace("T", " "));
                if (start == null) return;
                long diffSec = (System.currentTimeMillis() - start.getTime()) / 1000;
                // A start time in the future would give a negative duration, so it is clamped to
                // show 00:00.
                if (diffSec < 0) diffSec = 0;
                int mm = (int) (diffSec / 60);
                int ss = (int) (diffSec % 60);

                tvTimerClock.setText(String.format(Locale.US, "%02d:%02d", mm, ss));

                // Summa hisoblash
                int paidMin = Math.max(0, mm - freeMin);
                // Minutes beyond the free allowance are charged in whole minutes. With 3 free
                // minutes at 500 each, an elapsed 05:40 gives mm 5, 2 paid minutes and a cost of
                // 1000. The long multiplication keeps large products from overflowing an int.
                long cost   = (long) paidMin * costMin;

                // While still inside the free allowance, the remaining free minutes are shown in
                // green. For example, mm 1 with 3 free minutes shows "Bepul (2 daq qoldi)".
                if (mm < freeMin) {
                    tvTimerCost.setText("Bepul (" + (freeMin - mm) + " daq qoldi)");
                    tvTimerCost.setTextColor(0xFF34A853);
                } else {
                    tvTimerCost.setText(MainActivity.formatPrice(cost));
                    tvTimerCost.setTextColor(0xFFEA4335);
                }
            } catch (Exception ignored) {}
        }

        // ── Yandex / Google Navigatsiya
        private void openNavigation(Context ctx, double lat, double lon) {
            // Tries the Yandex Navigator route scheme first, then Google driving navigation, and
            // finally a generic geo: chooser. Each explicit app is launched only if
            // resolveActivity finds a handler, and any exception moves on to the next option.
            try {
                Intent yandex = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("yandexnavi://build_route_on_map?lat_to=" + lat + "&lon_to=" + lon));
                yandex.setPackage("ru.yandex.yandexnavi");
                if (yandex.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(yandex); return;
                }
            } catch (Exception ignored) {}
            try {
                Intent google = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=d"));
                if (google.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(google); return;
                }
            } catch (Exception ignored) {}
            Intent fallback = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon));
            // The last resort lets the user pick any app that handles geo: links. Unlike the two
            // attempts above, it is not wrapped in a try block.
            ctx.startActivity(Intent.createChooser(fallback, "Navigatsiya tanlang"));
        }

        /**
         * Makes the button visible and replaces its text, colour and click listener, so a recycled
         * button never keeps the previous trip's action.
         */
        private void setupButton(Button btn, String text, int color, View.OnClickListener click) {
            btn.setText(text);
            btn.setBackgroundColor(color);
            btn.setTextColor(0xFFFFFFFF);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(click);
        }
    }
}
