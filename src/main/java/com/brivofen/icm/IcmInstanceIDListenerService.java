package com.brivofen.icm;

import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * Class to inherit from for handling token refreshes: a new token is fetched for the sender ID
 * the subclass gives and subscribed to the ICM cloud with the saved credentials.
 */
public abstract class IcmInstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService
{
	private final String TAG="IcmInstanceIDListenerService";
	
	/**
	 * The token is requested for this sender ID; it is called on the worker thread, not the main
	 * one.
	 */
	public abstract String getSenderId();
	
	@Override
	public void onTokenRefresh()
	{
		// Network work, so it runs off the main thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// getToken blocks on the network. If it or the subscribe fails, the error is
					// only logged and this refresh makes no subscription.
					String regId=InstanceID.getInstance(IcmInstanceIDListenerService.this).getToken(getSenderId(), "GCM", null);
					// A new helper per call is fine here because it only wraps the shared
					// preferences file.
					SharedPrefsHelper prefs=SharedPrefsHelper.getInstance(IcmInstanceIDListenerService.this);
					// ApiKey and ApiSecret are stored reversed by subscribeToGcm
					new IcmServicesHelper().subscribeToGcm(regId, prefs.get("ApiID"),
							new StringBuilder(prefs.get("ApiKey")).reverse().toString(),
							new StringBuilder(prefs.get("ApiSecret")).reverse().toString(),
							prefs.get("DeviceID"), IcmInstanceIDListenerService.this, prefs.get("AppID"));
				}
				catch(Exception e)
				{
					Log.e(TAG, "onTokenRefresh(): "+e, e);
				}
			}
		}).start();
	}
}
