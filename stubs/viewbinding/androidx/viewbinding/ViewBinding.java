// Stand-in for androidx.viewbinding (the view binding runtime of the Android Gradle plugin), which
// no registry here serves: just what the generated Item*Binding classes call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one inflated layout. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
