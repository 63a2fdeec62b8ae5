package com.brivofen.icm;

import android.app.Application;

/**
 * Application base of apps that use ICM; it keeps the running instance so the library can reach a
 * context without one being passed in.
 */
public class IcmApp extends Application
{
	/**
	 * Null until onCreate has run, so anything reading it earlier gets null.
	 */
	private static IcmApp instance;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		instance=this;
	}
	
	public static IcmApp getInstance()
	{
		return instance;
	}
}
