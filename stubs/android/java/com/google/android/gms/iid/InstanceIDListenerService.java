// Stand-in for Google Play services' InstanceIDListenerService (the push service is not
// rebuilt): a start intent means the tokens were invalidated, so they are dropped and
// onTokenRefresh runs.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        InstanceID.getInstance(this).deleteAllTokens();
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
