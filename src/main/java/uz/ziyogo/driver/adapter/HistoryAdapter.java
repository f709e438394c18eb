/*
 * Binds the history JSON array to list rows: setData swaps the whole array and redraws. Each row
 * is read straight from the array at bind time, with defaults for missing fields.
 */
package uz.ziyogo.driver.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.ziyogo.driver.MainActivity;
import uz.ziyogo.driver.databinding.ItemHistoryBinding;

/**
 * O'tgan buyurtmalar ro'yxati: sana, holat belgisi, narx va yo'nalish.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private JSONArray orders = new JSONArray();

    /** A null array empties the list. */
    public void setData(JSONArray orders) {
        this.orders = orders != null ? orders : new JSONArray();
        // Whole-list refresh with no item diffing, so every visible row binds again.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return orders.length(); }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoryViewHolder(
            ItemHistoryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        JSONObject o = orders.optJSONObject(position);
        // An entry that is not an object binds as an empty object: empty date, ❌, "0 so'm" and "-
        // → -".
        if (o == null) o = new JSONObject();
        ItemHistoryBinding b = holder.binding;
        b.tvDate.setText(o.optString("date", ""));
        // Only status "completed" gets ✅; any other or missing status shows ❌.
        b.tvIcon.setText("completed".equals(o.optString("status")) ? "✅" : "❌");
        b.tvPrice.setText(MainActivity.formatPrice(o.optDouble("price", 0)));
        b.tvRoute.setText(o.optString("from_zone", "-") + " → " + o.optString("to_zone", "-"));
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final ItemHistoryBinding binding;

        HistoryViewHolder(ItemHistoryBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
