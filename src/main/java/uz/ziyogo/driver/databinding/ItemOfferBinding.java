/*
 * Gives typed access to the accept and reject buttons and the three text views of the item_offer
 * layout. inflate builds the view tree and hands its root to bind, which finds every required
 * child by id before constructing the binding, so a returned instance always has all five
 * references. getRoot returns the card that was passed to bind, for use as the item view in a list
 * or container.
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

public final class ItemOfferBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnAcceptOffer;

  @NonNull
  public final MaterialButton btnRejectOffer;

  @NonNull
  public final TextView tvFrom;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvTo;

  private ItemOfferBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnAcceptOffer, @NonNull MaterialButton btnRejectOffer,
      @NonNull TextView tvFrom, @NonNull TextView tvPrice, @NonNull TextView tvTo) {
    this.rootView = rootView;
    this.btnAcceptOffer = btnAcceptOffer;
    this.btnRejectOffer = btnRejectOffer;
    this.tvFrom = tvFrom;
    this.tvPrice = tvPrice;
    this.tvTo = tvTo;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfferBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes are not turned into layout parameters at
    // inflation time.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_offer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfferBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btn_accept_offer;
      // The checks run in a fixed order. If both btn_reject_offer and tv_to are missing, id still
      // holds btn_reject_offer when the block is left, so only that one is named in the message.
      MaterialButton btnAcceptOffer = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptOffer == null) {
        break missingId;
      }

      id = R.id.btn_reject_offer;
      MaterialButton btnRejectOffer = ViewBindings.findChildViewById(rootView, id);
      if (btnRejectOffer == null) {
        break missingId;
      }

      id = R.id.tv_from;
      TextView tvFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvFrom == null) {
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

      // The cast requires the layout root to be a MaterialCardView; any other root type throws
      // ClassCastException here, after all five children were already found.
      return new ItemOfferBinding((MaterialCardView) rootView, btnAcceptOffer, btnRejectOffer,
          tvFrom, tvPrice, tvTo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
