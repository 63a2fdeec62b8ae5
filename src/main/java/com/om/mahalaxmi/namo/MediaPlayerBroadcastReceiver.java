/*
 * Forwards each broadcast action to the audio service's notification. When the service's static
 * instance is set, updateNotification receives the action at once. When the instance is null but
 * the service is reported running, the service is started again and the update is retried once,
 * 500 ms later, by a Handler runnable that reads the stored action.
 */
package com.om.mahalaxmi.namo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class MediaPlayerBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "MediaPlayerBroadcastReceiver";
	/**
	 * Kept in a field so the delayed runnable sees the action; a broadcast arriving within the
	 * delay overwrites it.
	 */
	private String currentAction;
	private Context ctx;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			currentAction = intent.getAction();
			ctx = context;
			Log.d(TAG, "intent action = " + currentAction);
			if(AudioPlayerService.audioPlayerService != null) {
				// update the notification bar
				AudioPlayerService.audioPlayerService.updateNotification(currentAction);
			} else if(Utilities.isMyServiceRunning(AudioPlayerService.class, context)) {
				Utilities.startNotificationService(ctx, 0, 0);
				new Handler().postDelayed(updateNotification, 500);
			}
		} catch (Exception e) {
			Log.e(TAG, "onReceive(): " + e,e);
		}
	}
	
	private Runnable updateNotification = new Runnable() {
		
		@Override
		public void run() {
			try {
				// If the instance is still null after the delay, the update is dropped without
				// another retry.
				if(AudioPlayerService.audioPlayerService != null) {
					// update the notification bar
					AudioPlayerService.audioPlayerService.updateNotification(currentAction);
				}
			} catch (Exception e) {
				Log.e(TAG, "updateNotification(): " + e,e);
			}
		}
	};
}
