/*
 * Shows available offers and ordinary orders in one RecyclerView list for the driver, with offers
 * always placed before orders. setData flattens the two JSON arrays into tagged entries.
 * getItemViewType reads each entry's tag, onCreateViewHolder inflates the matching card layout,
 * and onBindViewHolder fills that card from the entry's JSONObject. Button taps pass the item's
 * order_id to the supplied listener. The map button on an order card hands the client coordinates
 * to an external navigation app.
 */
package uz.ziyogo.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.ziyogo.driver.MainActivity;
import uz.ziyogo.driver.R;

/**
 * RecyclerView adapter — ikki tur item:
 *   1. Offer    — takliflar (kartada qabul/rad tugmalari)
 *   2. Order    — oddiy buyurtmalar (qabul tugmasi va xarita tugmasi)
 */
public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Offer cards call only onAcceptOffer and onRejectOffer, and order cards call only
     * onAcceptOrder, each with the order_id read from the bound JSON.
     */
    public interface OnOrderClickListener {
        void onAcceptOrder(int orderId);
        void onAcceptOffer(int orderId);
        void onRejectOffer(int orderId);
    }

    private static final int TYPE_OFFER = 0;
    private static final int TYPE_ORDER = 1;

    /**
     * Each entry is a two-element array holding a boxed Integer type tag at index 0 and the
     * JSONObject at index 1; getItemViewType and onBindViewHolder cast by these fixed positions,
     * so every add must keep this layout.
     */
    private final List<Object[]> items = new ArrayList<>();    // [type, JSONObject]
    private final OnOrderClickListener listener;

    public OrderAdapter(OnOrderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the whole list on each call: a null array counts as empty, and elements that are
     * not JSON objects are skipped. For example, 2 offers and 3 orders give offers at positions
     * 0–1 and orders at 2–4.
     */
    public void setData(JSONArray orders, JSONArray offers) {
        items.clear();
        // Avval takliflar
        if (offers != null) {
            for (int i = 0; i < offers.length(); i++) {
                JSONObject o = offers.optJSONObject(i);
                if (o != null) items.add(new Object[]{TYPE_OFFER, o});
            }
        }
        // Keyin oddiy buyurtmalar
        if (orders != null) {
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.optJSONObject(i);
                if (o != null) items.add(new Object[]{TYPE_ORDER, o});
            }
        }
        // A full refresh is used because every position may have changed after the rebuild.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return (Integer) items.get(position)[0];
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Any view type other than TYPE_OFFER gets the order card layout.
        if (viewType == TYPE_OFFER) {
            return new OfferViewHolder(inf.inflate(R.layout.item_offer, parent, false));
        } else {
            return new OrderViewHolder(inf.inflate(R.layout.item_order, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        JSONObject data = (JSONObject) items.get(position)[1];
        // The holder's class was chosen from the same entry's type tag in onCreateViewHolder, so
        // the JSONObject always matches the card it is bound to.
        if (holder instanceof OfferViewHolder) {
            ((OfferViewHolder) holder).bind(data);
        } else if (holder instanceof OrderViewHolder) {
            ((OrderViewHolder) holder).bind(data);
        }
    }

    class OfferViewHolder extends RecyclerView.ViewHolder {
        TextView tvPrice, tvFrom, tvTo;
        Button btnAccept, btnReject;

        OfferViewHolder(@NonNull View v) {
            super(v);
            tvPrice = v.findViewById(R.id.tv_price);
            tvFrom = v.findViewById(R.id.tv_from);
            tvTo = v.findViewById(R.id.tv_to);
            btnAccept = v.findViewById(R.id.btn_accept_offer);
            btnReject = v.findViewById(R.id.btn_reject_offer);
        }

        void bind(JSONObject o) {
            // A missing price shows as formatted 0, and missing zones show as "-".
            tvPrice.setText(MainActivity.formatPrice(o.optDouble("price", 0)));
            tvFrom.setText(o.optString("from_zone", "-"));
            tvTo.setText(o.optString("to_zone", "-"));
            // optInt gives 0 when order_id is absent, so the listener would then receive 0.
            int orderId = o.optInt("order_id");
            // Listeners are reset on every bind because holders are recycled, and the captured
            // local id makes a tap report the item currently shown.
            btnAccept.setOnClickListener(v -> listener.onAcceptOffer(orderId));
            btnReject.setOnClickListener(v -> listener.onRejectOffer(orderId));
        }
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvBadge, tvOrderId, tvPrice, tvFrom, tvTo, tvPassengers;
        Button btnAccept, btnMap;

        OrderViewHolder(@NonNull View v) {
            super(v);
            tvBadge = v.findViewById(R.id.tv_badge);
            tvOrderId = v.findViewById(R.id.tv_order_id);
            tvPrice = v.findViewById(R.id.tv_price);
            tvFrom = v.findViewById(R.id.tv_from);
            tvTo = v.findViewById(R.id.tv_to);
            tvPassengers = v.findViewById(R.id.tv_passengers);
            btnAccept = v.findViewById(R.id.btn_accept);
            btnMap = v.findViewById(R.id.btn_map);
        }

        void bind(JSONObject o) {
            // The lowercased copy is only for matching, while the shown badge defaults to the raw
            // tariff text, or "Buyurtma" when the tariff is absent. The first matching check wins:
            // "Ekonom plus" shows EKONOM, and "Comfort" stays "Comfort".
            String tariff = o.optString("tariff", "").toLowerCase();
            String badge = o.optString("tariff", "Buyurtma");
            if (tariff.contains("ekonom")) badge = "EKONOM";
            else if (tariff.contains("standart")) badge = "STANDART";
            else if (tariff.contains("uzoq")) badge = "UZOQ YO'L";
            tvBadge.setText(badge);

            tvOrderId.setText("#" + o.optInt("order_id"));
            tvPrice.setText(MainActivity.formatPrice(o.optDouble("price", 0)));
            tvFrom.setText(o.optString("from_zone", "-"));
            tvTo.setText(o.optString("to_zone", "-"));

            int passengers = o.optInt("num_passengers", 0);
            // Both branches set visibility explicitly, so a recycled card never keeps a passenger
            // row from an earlier item; zero or a missing count hides it.
            if (passengers > 0) {
                tvPassengers.setText(passengers + " kishi");
                tvPassengers.setVisibility(View.VISIBLE);
            } else {
                tvPassengers.setVisibility(View.GONE);
            }

            // Xarita tugmasi (mijoz joylashuvi ma'lum bo'lsa)
            double lat = o.optDouble("client_location_lat", 0);
            double lon = o.optDouble("client_location_lon", 0);
            // A zero in either coordinate is treated as an unknown location, which also covers
            // missing fields because both default to 0.
            if (lat != 0 && lon != 0) {
                btnMap.setVisibility(View.VISIBLE);
                btnMap.setOnClickListener(v -> openNavigation(itemView.getContext(), lat, lon));
            } else {
                btnMap.setVisibility(View.GONE);
            }

            int orderId = o.optInt("order_id");
            btnAccept.setOnClickListener(v -> listener.onAcceptOrder(orderId));
        }

        /**
         * Yandex Navigator/Google Maps orqali yo'nalish ochish.
         * Avval Yandex, keyin Google, keyin xarita ilovasini tanlash oynasi.
         */
        private void openNavigation(Context ctx, double lat, double lon) {
            // Yandex Navigator
            try {
                // Yandex Navigator is tried first; setPackage limits the intent to that app, and a
                // null resolveActivity result means it is not installed, so control falls through
                // to Google.
                Intent yandex = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("yandexnavi://build_route_on_map?lat_to=" + lat + "&lon_to=" + lon));
                yandex.setPackage("ru.yandex.yandexnavi");
                if (yandex.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(yandex);
                    return;
                }
            } catch (Exception ignored) {}
            // Google Maps
            try {
                // Any exception in an attempt is swallowed so the next option still runs; this URI
                // asks for a driving route.
                Intent google = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=d"));
                if (google.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(google);
                    return;
                }
            } catch (Exception ignored) {}
            // Boshqa har qanday map ilovasi
            Intent fallback = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon));
            // This last step has no resolveActivity check or try block and always shows a chooser
            // over apps that handle geo: links.
            ctx.startActivity(Intent.createChooser(fallback, "Navigatsiya tanlang"));
        }
    }
}
