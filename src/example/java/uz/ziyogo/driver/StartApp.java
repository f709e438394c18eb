/*
 * Points the app at a server given on the command line and builds MainActivity. It waits until the
 * first sync fills the orders tab, then selects each tab in turn and prints its visible rows or
 * its empty text.
 */
package uz.ziyogo.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Example, not a test: starts MainActivity in its host here, Robolectric, against a dispatch
 * server that is already running (-Dserver=URL, default http://127.0.0.1:8080/), lets the first
 * sync arrive and prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        // Written before the activity is built, and ApiClient reads this setting on every request,
        // so the first sync already goes to the given server.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("server_url", System.getProperty("server", "http://127.0.0.1:8080/")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Fragment 0 is the orders screen, the first one MainActivity adds.
        View orders = activity.getSupportFragmentManager().getFragments().get(0).getView();
        // Either rows or the visible empty text means the first sync answer has been shown.
        Harness.waitFor(() -> ((RecyclerView) orders.findViewById(R.id.recycler_view)).getChildCount() > 0
            || orders.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // Half a second of looper time lets the show/hide transaction and other pending work
            // run before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View screen = activity.getSupportFragmentManager().getFragments().get(i).getView();
            System.out.println("== " + tabs.getTabAt(i).getText());
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            // Rows are printed only while the list is visible.
            for (int k = 0; list.getVisibility() == View.VISIBLE && k < list.getChildCount(); k++)
                System.out.println("   " + Harness.text(list.getChildAt(k)));
            String empty = Harness.text(screen.findViewById(R.id.tv_empty));
            if (!empty.isEmpty()) System.out.println("   " + empty);
        }
        // Pausing removes the repeating sync before the activity is destroyed.
        controller.pause().stop().destroy();
    }
}
