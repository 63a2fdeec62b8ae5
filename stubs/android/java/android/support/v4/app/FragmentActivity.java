// Stand-in for the Android support library's FragmentActivity: owns the stand-in
// FragmentManager and passes the activity's lifecycle, options menu, permission results and
// activity results on to its fragments.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager(this);
    private final SparseArray<Fragment> requestFragments = new SparseArray<>();
    private int nextRequestIndex = 1;
    boolean resumed;

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.execPendingActions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentManager.execPendingActions();
        resumed = true;
        for (Fragment fragment : new ArrayList<>(fragmentManager.added)) {
            fragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        for (Fragment fragment : new ArrayList<>(fragmentManager.added)) {
            fragment.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Fragment fragment : new ArrayList<>(fragmentManager.added)) {
            fragment.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        if (!fragmentManager.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /** Shown fragments that asked for an options menu add their items after the activity's. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        for (Fragment fragment : new ArrayList<>(fragmentManager.added)) {
            if (fragment.hasOptionsMenu && !fragment.hidden) {
                fragment.onCreateOptionsMenu(menu, getMenuInflater());
                show = true;
            }
        }
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        for (Fragment fragment : new ArrayList<>(fragmentManager.added)) {
            if (fragment.hasOptionsMenu && !fragment.hidden && fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    // A fragment's request code carries the fragment's index in its upper 16 bits, as in the real
    // library, so that the answer reaches the fragment that asked.
    private int fragmentRequestCode(Fragment fragment, int requestCode) {
        int index = nextRequestIndex++;
        requestFragments.put(index, fragment);
        return (index << 16) + (requestCode & 0xffff);
    }

    private Fragment takeRequestFragment(int requestCode) {
        int index = (requestCode >> 16) & 0xffff;
        Fragment fragment = requestFragments.get(index);
        requestFragments.remove(index);
        return fragment;
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        requestPermissions(permissions, fragmentRequestCode(fragment, requestCode));
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        startActivityForResult(intent, fragmentRequestCode(fragment, requestCode));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment fragment = takeRequestFragment(requestCode);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = takeRequestFragment(requestCode);
        if (fragment != null) {
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
        }
    }
}
