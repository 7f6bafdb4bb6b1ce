// Stand-in for androidx.fragment's Fragment (androidx.fragment is not served): the framework's
// android.app.Fragment under the androidx name.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
