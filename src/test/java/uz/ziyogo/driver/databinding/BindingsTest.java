/*
 * Checks that each of the four item bindings inflates its layout and exposes fields that are the
 * very views its root returns by id. The inflater is themed with AppTheme so that theme attributes
 * used by the layouts resolve. A sample of fields is checked for each binding, with more for the
 * trip card.
 */
package uz.ziyogo.driver.databinding;

import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uz.ziyogo.driver.R;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    @Test
    public void eachBindingInflatesItsLayoutAndBindsItsViews() {
        LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        ItemOfferBinding offer = ItemOfferBinding.inflate(inflater);
        // assertSame checks identity, so the field must be the very view in the inflated tree, not
        // an equal copy.
        assertSame(offer.getRoot().findViewById(R.id.btn_reject_offer), offer.btnRejectOffer);
        assertSame(offer.getRoot().findViewById(R.id.tv_to), offer.tvTo);
        ItemOrderBinding order = ItemOrderBinding.inflate(inflater);
        assertSame(order.getRoot().findViewById(R.id.btn_map), order.btnMap);
        assertSame(order.getRoot().findViewById(R.id.tv_passengers), order.tvPassengers);
        ItemHistoryBinding history = ItemHistoryBinding.inflate(inflater);
        assertSame(history.getRoot().findViewById(R.id.tv_icon), history.tvIcon);
        assertSame(history.getRoot().findViewById(R.id.tv_route), history.tvRoute);
        ItemTripBinding trip = ItemTripBinding.inflate(inflater);
        assertSame(trip.getRoot().findViewById(R.id.status_strip), trip.statusStrip);
        assertSame(trip.getRoot().findViewById(R.id.timer_layout), trip.timerLayout);
        assertSame(trip.getRoot().findViewById(R.id.tv_wait_info), trip.tvWaitInfo);
    }
}
