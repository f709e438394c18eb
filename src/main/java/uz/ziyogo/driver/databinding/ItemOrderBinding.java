/*
 * Binds the item_order layout: two buttons and six text views inside a card root, held as typed
 * public fields. inflate creates the layout, optionally adds it to a parent, and passes the root
 * to bind. bind resolves the eight children in a fixed order and either returns a complete binding
 * or throws, naming the first one it could not find. Nothing is cached between calls, so each bind
 * walks the tree again and yields a new instance.
 */
package uz.ziyogo.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import uz.ziyogo.driver.R;

public final class ItemOrderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final MaterialButton btnMap;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvFrom;

  @NonNull
  public final TextView tvOrderId;

  @NonNull
  public final TextView tvPassengers;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvTo;

  private ItemOrderBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnAccept,
      @NonNull MaterialButton btnMap, @NonNull TextView tvBadge, @NonNull TextView tvFrom,
      @NonNull TextView tvOrderId, @NonNull TextView tvPassengers, @NonNull TextView tvPrice,
      @NonNull TextView tvTo) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnMap = btnMap;
    this.tvBadge = tvBadge;
    this.tvFrom = tvFrom;
    this.tvOrderId = tvOrderId;
    this.tvPassengers = tvPassengers;
    this.tvPrice = tvPrice;
    this.tvTo = tvTo;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attaching is deferred, because LayoutInflater uses it to
    // generate layout parameters for the root. Adding the view separately means the method still
    // returns the item root, not the parent.
    View root = inflater.inflate(R.layout.item_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btn_accept;
      // findChildViewById returns the type of the variable it is assigned to. If the view with
      // this id is not a MaterialButton, the assignment throws ClassCastException instead of
      // breaking out.
      MaterialButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btn_map;
      MaterialButton btnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMap == null) {
        break missingId;
      }

      id = R.id.tv_badge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tv_from;
      TextView tvFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvFrom == null) {
        break missingId;
      }

      id = R.id.tv_order_id;
      TextView tvOrderId = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderId == null) {
        break missingId;
      }

      id = R.id.tv_passengers;
      TextView tvPassengers = ViewBindings.findChildViewById(rootView, id);
      if (tvPassengers == null) {
        break missingId;
      }

      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tv_to;
      TextView tvTo = ViewBindings.findChildViewById(rootView, id);
      if (tvTo == null) {
        break missingId;
      }

      return new ItemOrderBinding((MaterialCardView) rootView, btnAccept, btnMap, tvBadge, tvFrom,
          tvOrderId, tvPassengers, tvPrice, tvTo);
    }
    // Resolved only on failure. getResourceName returns the full package:type/entry form, so a
    // missing tv_order_id shows up in the message as the app package followed by :id/tv_order_id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
