/*
 * Holds typed references to the four text views of the item_history layout so callers can fill a
 * card without repeated id lookups. Either inflate overload creates the layout and passes its root
 * to bind, which finds every child once and builds the instance; bind can also be called directly
 * on a view inflated elsewhere. The root card is kept private and returned by getRoot, while the
 * child views are public final fields that are never reassigned after construction.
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

import com.google.android.material.card.MaterialCardView;

import uz.ziyogo.driver.R;

public final class ItemHistoryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvIcon;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvRoute;

  /**
   * Only bind calls this, and only after each reference has been found, so no field is ever null.
   */
  private ItemHistoryBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvDate,
      @NonNull TextView tvIcon, @NonNull TextView tvPrice, @NonNull TextView tvRoute) {
    this.rootView = rootView;
    this.tvDate = tvDate;
    this.tvIcon = tvIcon;
    this.tvPrice = tvPrice;
    this.tvRoute = tvRoute;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent fixed at false so the parent, when given, only supplies layout
    // parameters. The root is added in the next step if asked, which keeps the returned view as
    // the item root rather than the parent that LayoutInflater would return when attaching.
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_icon;
      TextView tvIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon == null) {
        break missingId;
      }

      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tv_route;
      TextView tvRoute = ViewBindings.findChildViewById(rootView, id);
      if (tvRoute == null) {
        break missingId;
      }

      // Reached only when all four lookups found a view.
      return new ItemHistoryBinding((MaterialCardView) rootView, tvDate, tvIcon, tvPrice, tvRoute);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
