// Stand-in for androidx.fragment's FragmentActivity (androidx.fragment is not served): its
// support fragment manager hands on to the framework's fragment manager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
