// Stand-in for the Android support library's ActivityCompat: the one call this app makes,
// handed to the platform (API 23+).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
