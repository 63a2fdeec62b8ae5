package com.brivofen.icm.utils;

import android.content.Context;
import android.util.Log;

public class VersionUtils
{
	private static final String TAG="VersionUtils";
	
	/**
	 * @return the versionCode of the app's package, or 0 if it can't be read
	 */
	public static int getAppVersion(Context ctx)
	{
		try
		{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}
		catch(Exception e)
		{
			Log.e(TAG, "getAppVersion(): "+e, e);
			// Failure is logged and reported as 0, never thrown, so callers must treat 0 as
			// "unknown".
			return 0;
		}
	}
}
