/*
 * Checks the main screen right after start: four tabs ending in history, and the fine-location
 * permission request. The first tab lists offers before orders, the long-trip and trip tabs are
 * filled, and a melody is played for new orders. Then it checks that the interval sync drops
 * orders taken elsewhere, does not run while the activity is paused, and resumes afterwards,
 * without playing the melody again. Whether the melody played is judged by counting the bytes
 * written to any AudioTrack.
 */
package uz.ziyogo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Harness h;
    /**
     * Running total of audio bytes reported by Robolectric's AudioTrack listener; the test resets
     * it to zero to check for silence later.
     */
    private final AtomicInteger melodyBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (t, data, f) -> melodyBytes.addAndGet(data.length);

    @After
    public void tearDown() {
        // The listener is registered on ShadowAudioTrack through a static method, so it is removed
        // here to keep it from counting audio in later tests.
        ShadowAudioTrack.removeAudioDataListener(audio);
        // h can be null when the Harness constructor threw before assignment.
        if (h != null) h.close();
    }

    static String tv(View screen, int id) {
        return Harness.text(screen.findViewById(id));
    }

    @Test
    public void startShowsTabsListsAndPlaysMelodyForNewOrders() throws Exception {
        ShadowAudioTrack.addAudioDataListener(audio);
        h = new Harness();
        TabLayout tabs = h.activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Tarix", tabs.getTabAt(3).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(h.activity).getLastRequestedPermission().requestedPermissions[0]);
        // offers first, then orders
        assertEquals(3, h.rows(0).size());
        // The row's texts appear joined by " | ", in on-screen order, buttons included.
        assertEquals("22 000 so'm | Mirobod | Yakkasaroy | Qabul qilish | Rad etish", Harness.text(h.rows(0).get(0)));
        assertEquals("EKONOM | #101 | 12 000 so'm | Chilonzor | Yunusobod | 2 kishi | Qabul qilish | Xarita",
            Harness.text(h.rows(0).get(1)));
        assertTrue(Harness.text(h.rows(0).get(2)).startsWith("STANDART | #102 | 18 000 so'm"));
        assertEquals(1, h.rows(1).size());
        assertTrue(Harness.text(h.rows(1).get(0)).startsWith("UZOQ YO'L | #201 | 250 000 so'm | Toshkent"));
        assertEquals("Faol safarlar yo'q", tv(h.screen(2), R.id.tv_empty));
        // The melody plays asynchronously, so the test waits until more than 200000 bytes have
        // been written.
        Harness.waitFor(() -> melodyBytes.get() > 200000);

        // another driver takes 102: the next interval sync drops it and brings no new order
        melodyBytes.set(0);
        h.post("{action:'accept_order',order_id:102}");
        // idleFor moves Robolectric's main-looper clock forward and runs the timers that fall due
        // in those 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Harness.waitFor(() -> h.rows(0).size() == 2);
        assertFalse(Harness.text(h.screen(0)).contains("#102"));
        h.controller.pause();
        h.post("{action:'accept_order',order_id:101}");
        // While the activity is paused, 30 seconds of looper time pass. A real 300 ms sleep gives
        // any background request time to answer, and idle then delivers whatever it posted. The
        // list must still have 2 rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no sync while paused", 2, h.rows(0).size());
        h.controller.resume();
        // Resuming brings a sync that removes #101, which was taken while paused.
        Harness.waitFor(() -> h.rows(0).size() == 1);
        // Zero bytes: a sync that only removes orders plays no melody.
        assertEquals(0, melodyBytes.get());
    }

    @Test
    public void emptyListsShowTheirTextsAndPullToRefreshSyncs() throws Exception {
        // One plain order and no long orders, so the long-trip tab shows its empty text from the
        // start.
        h = new Harness("{orders:[{order_id:5,price:1000}]}");
        assertEquals("Uzoq yo'l buyurtmalari yo'q", tv(h.screen(1), R.id.tv_empty));
        h.post("{action:'accept_order',order_id:5}");
        // Order 5 is taken elsewhere first, so the pull-to-refresh sync leaves the new-orders list
        // empty and shows its text.
        h.pull(0);
        Harness.waitFor(() -> h.screen(0).findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals("Hozircha buyurtmalar yo'q", tv(h.screen(0), R.id.tv_empty));
        assertEquals(0, h.rows(0).size());
    }
}
