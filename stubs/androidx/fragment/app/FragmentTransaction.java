// Stand-in for androidx.fragment's FragmentTransaction (androidx.fragment is not served): hands on
// to the framework's android.app.FragmentTransaction, called members only.
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    public void commitNowAllowingStateLoss() {
        transaction.commitNowAllowingStateLoss();
    }
}
