package com.brivofen.icm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the ICM registration details in the library's own preferences file.
 */
public class SharedPrefsHelper
{
	private final SharedPreferences sharedPref;
	
	private SharedPrefsHelper(Context ctx)
	{
		sharedPref=ctx.getApplicationContext().getSharedPreferences("IcmPreferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * The platform caches the preferences file, so a helper is cheap and always reads the current
	 * application's values.
	 */
	public static SharedPrefsHelper getInstance(Context ctx)
	{
		return new SharedPrefsHelper(ctx);
	}
	
	public void save(String key, String value)
	{
		// commit writes synchronously and blocks the caller until the file is written; its result
		// is ignored.
		sharedPref.edit().putString(key, value).commit();
	}
	
	public void save(String key, int value)
	{
		sharedPref.edit().putInt(key, value).commit();
	}
	
	public String get(String key)
	{
		// Unset keys read as an empty string, never null.
		return sharedPref.getString(key, "");
	}
	
	/**
	 * @return the app version the registration ID was saved under, or Integer.MIN_VALUE if none
	 */
	public int getAppVersion()
	{
		// MIN_VALUE differs from the 0 that VersionUtils returns on failure, so a missing saved
		// version never equals an unreadable one.
		return sharedPref.getInt("AppVersion", Integer.MIN_VALUE);
	}
	
	public String getGCMRegistrationID()
	{
		return get("GcmRegID");
	}
}
