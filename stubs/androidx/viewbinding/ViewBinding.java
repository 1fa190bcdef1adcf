// Stand-in for androidx.viewbinding:viewbinding (published only on Google's repository, not served here):
// the one interface that the generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
