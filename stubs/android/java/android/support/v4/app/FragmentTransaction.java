// Stand-in for the Android support library's FragmentTransaction: records add, hide and remove
// operations and hands them to the stand-in FragmentManager on commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    static final int ADD = 1, HIDE = 2, REMOVE = 3;

    final FragmentManager manager;
    final ArrayList<Object[]> ops = new ArrayList<>();
    boolean addToBackStack;
    String name;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        fragment.containerId = containerViewId;
        fragment.tag = tag;
        ops.add(new Object[]{ADD, fragment});
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ops.add(new Object[]{HIDE, fragment});
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Object[]{REMOVE, fragment});
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        addToBackStack = true;
        this.name = name;
        return this;
    }

    /** Like the real one, the operations run later on the main thread, in commit order. */
    public int commit() {
        manager.enqueue(this);
        // Always -1; the library returns a back stack entry id after addToBackStack.
        return -1;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }
}
