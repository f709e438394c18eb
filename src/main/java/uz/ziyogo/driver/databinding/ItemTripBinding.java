/*
 * Exposes the twenty-one child views of the item_trip layout as final fields on one object whose
 * root is a card: three buttons, four linear layouts, a plain view and thirteen text views.
 * inflate builds the tree and delegates to bind, which looks up each child in turn and constructs
 * the binding only when all are present. The layouts are held as containers, so callers work on
 * whole sections through them, while the text views carry individual values.
 */
package uz.ziyogo.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import uz.ziyogo.driver.R;

public final class ItemTripBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button btnAction1;

  @NonNull
  public final Button btnAction2;

  @NonNull
  public final Button btnMap;

  /**
   * Declared as LinearLayout, so the view carrying this id in the layout must be that class or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout phonesLayout;

  @NonNull
  public final LinearLayout standardInfoLayout;

  /**
   * Typed as View, so any widget class in the layout satisfies the lookup; only the base View API
   * is reachable without a cast.
   */
  @NonNull
  public final View statusStrip;

  @NonNull
  public final LinearLayout taximeterLayout;

  @NonNull
  public final LinearLayout timerLayout;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvFrom;

  @NonNull
  public final TextView tvMainPrice;

  @NonNull
  public final TextView tvOrderIds;

  @NonNull
  public final TextView tvStatusLabel;

  @NonNull
  public final TextView tvTaximeterDist;

  @NonNull
  public final TextView tvTaximeterPrice;

  @NonNull
  public final TextView tvTaximeterWait;

  @NonNull
  public final TextView tvTimerClock;

  @NonNull
  public final TextView tvTimerCost;

  @NonNull
  public final TextView tvTimerLabel;

  @NonNull
  public final TextView tvTo;

  @NonNull
  public final TextView tvWaitInfo;

  /**
   * Arguments arrive in the order the fields are declared. Many share the TextView type, so
   * swapping two of them would still compile; the argument order in bind and here must be kept in
   * step.
   */
  private ItemTripBinding(@NonNull MaterialCardView rootView, @NonNull Button btnAction1,
      @NonNull Button btnAction2, @NonNull Button btnMap, @NonNull LinearLayout phonesLayout,
      @NonNull LinearLayout standardInfoLayout, @NonNull View statusStrip,
      @NonNull LinearLayout taximeterLayout, @NonNull LinearLayout timerLayout,
      @NonNull TextView tvBadge, @NonNull TextView tvFrom, @NonNull TextView tvMainPrice,
      @NonNull TextView tvOrderIds, @NonNull TextView tvStatusLabel,
      @NonNull TextView tvTaximeterDist, @NonNull TextView tvTaximeterPrice,
      @NonNull TextView tvTaximeterWait, @NonNull TextView tvTimerClock,
      @NonNull TextView tvTimerCost, @NonNull TextView tvTimerLabel, @NonNull TextView tvTo,
      @NonNull TextView tvWaitInfo) {
    this.rootView = rootView;
    this.btnAction1 = btnAction1;
    this.btnAction2 = btnAction2;
    this.btnMap = btnMap;
    this.phonesLayout = phonesLayout;
    this.standardInfoLayout = standardInfoLayout;
    this.statusStrip = statusStrip;
    this.taximeterLayout = taximeterLayout;
    this.timerLayout = timerLayout;
    this.tvBadge = tvBadge;
    this.tvFrom = tvFrom;
    this.tvMainPrice = tvMainPrice;
    this.tvOrderIds = tvOrderIds;
    this.tvStatusLabel = tvStatusLabel;
    this.tvTaximeterDist = tvTaximeterDist;
    this.tvTaximeterPrice = tvTaximeterPrice;
    this.tvTaximeterWait = tvTaximeterWait;
    this.tvTimerClock = tvTimerClock;
    this.tvTimerCost = tvTimerCost;
    this.tvTimerLabel = tvTimerLabel;
    this.tvTo = tvTo;
    this.tvWaitInfo = tvWaitInfo;
  }

  /**
   * Returns the root with its card type, so callers need no cast to use card APIs.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTripBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_ size attributes are not converted into layout
    // parameters until the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_trip, parent, false);
    // The parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTripBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups follow the alphabetical order of the ids rather than their order in the layout.
      // The id variable is set before each lookup so the message after the block names the view
      // that failed. For example, with phones_layout absent the checks stop at the fourth step,
      // and tv_taximeter_dist and the later ids are never searched.
      id = R.id.btn_action1;
      Button btnAction1 = ViewBindings.findChildViewById(rootView, id);
      if (btnAction1 == null) {
        break missingId;
      }

      id = R.id.btn_action2;
      Button btnAction2 = ViewBindings.findChildViewById(rootView, id);
      if (btnAction2 == null) {
        break missingId;
      }

      id = R.id.btn_map;
      Button btnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMap == null) {
        break missingId;
      }

      id = R.id.phones_layout;
      LinearLayout phonesLayout = ViewBindings.findChildViewById(rootView, id);
      if (phonesLayout == null) {
        break missingId;
      }

      id = R.id.standard_info_layout;
      LinearLayout standardInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (standardInfoLayout == null) {
        break missingId;
      }

      id = R.id.status_strip;
      // Unlike the other lookups, this one accepts any View subclass, so only a missing id can
      // make it fail.
      View statusStrip = ViewBindings.findChildViewById(rootView, id);
      if (statusStrip == null) {
        break missingId;
      }

      id = R.id.taximeter_layout;
      LinearLayout taximeterLayout = ViewBindings.findChildViewById(rootView, id);
      if (taximeterLayout == null) {
        break missingId;
      }

      id = R.id.timer_layout;
      LinearLayout timerLayout = ViewBindings.findChildViewById(rootView, id);
      if (timerLayout == null) {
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

      id = R.id.tv_main_price;
      TextView tvMainPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvMainPrice == null) {
        break missingId;
      }

      id = R.id.tv_order_ids;
      TextView tvOrderIds = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderIds == null) {
        break missingId;
      }

      id = R.id.tv_status_label;
      TextView tvStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusLabel == null) {
        break missingId;
      }

      id = R.id.tv_taximeter_dist;
      TextView tvTaximeterDist = ViewBindings.findChildViewById(rootView, id);
      if (tvTaximeterDist == null) {
        break missingId;
      }

      id = R.id.tv_taximeter_price;
      TextView tvTaximeterPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvTaximeterPrice == null) {
        break missingId;
      }

      id = R.id.tv_taximeter_wait;
      TextView tvTaximeterWait = ViewBindings.findChildViewById(rootView, id);
      if (tvTaximeterWait == null) {
        break missingId;
      }

      id = R.id.tv_timer_clock;
      TextView tvTimerClock = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerClock == null) {
        break missingId;
      }

      id = R.id.tv_timer_cost;
      TextView tvTimerCost = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerCost == null) {
        break missingId;
      }

      id = R.id.tv_timer_label;
      TextView tvTimerLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerLabel == null) {
        break missingId;
      }

      id = R.id.tv_to;
      TextView tvTo = ViewBindings.findChildViewById(rootView, id);
      if (tvTo == null) {
        break missingId;
      }

      id = R.id.tv_wait_info;
      TextView tvWaitInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitInfo == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeeded. The root is cast here, so a layout
      // whose root is not a MaterialCardView throws ClassCastException after every child was
      // found.
      return new ItemTripBinding((MaterialCardView) rootView, btnAction1, btnAction2, btnMap,
          phonesLayout, standardInfoLayout, statusStrip, taximeterLayout, timerLayout, tvBadge,
          tvFrom, tvMainPrice, tvOrderIds, tvStatusLabel, tvTaximeterDist, tvTaximeterPrice,
          tvTaximeterWait, tvTimerClock, tvTimerCost, tvTimerLabel, tvTo, tvWaitInfo);
    }
    // Runs only after a break. id then holds the first missing view, and getResourceName turns it
    // into a readable name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
