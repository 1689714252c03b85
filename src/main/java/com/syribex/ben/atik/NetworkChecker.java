/*
 * Static checks of whether the active network is available or connected, asked through the
 * application context so callers pass no context.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service about the active network, through the application's context.
 */
public final class NetworkChecker {

	private NetworkChecker()
	{
	}

	private static NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both give null, and both checks then return
		// false.
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * True when there is an active network that is available.
	 */
	public static boolean isAvailable()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * True when there is an active network that is connected.
	 */
	public static boolean isConnected()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
