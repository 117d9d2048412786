/*
 * Answers whether the active network is connected, using the context stored by init. Calling
 * isConnected before init throws NullPointerException, and a missing ConnectivityManager or no
 * active network gives false.
 */
package com.solvivel.marathigane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, through the context the Application hands over when it starts.
 */
final class NetworkUtils
{
	private static Context context;
	
	static void init(Context appContext)
	{
		context = appContext;
	}
	
	static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}
}
