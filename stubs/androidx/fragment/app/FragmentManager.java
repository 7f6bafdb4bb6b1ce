// Stand-in for androidx.fragment's FragmentManager (androidx.fragment is not served): hands on to
// the framework's android.app.FragmentManager, called members only.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof Fragment) {
                fragments.add((Fragment) fragment);
            }
        }
        return fragments;
    }
}
