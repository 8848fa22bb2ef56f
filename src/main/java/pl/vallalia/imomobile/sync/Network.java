/*
 * Reports whether Wi-Fi or mobile data is connected, optionally limited to one of them through the
 * TYPE constants.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network
{
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_ALL = 99;

	public static boolean isNetworkAvailable(Context context) 
	{
		return isNetworkAvailable(context, TYPE_ALL);
	}

	/**
	 * Wi-Fi is checked first, and TYPE_ALL accepts either connection. A type that is none of the
	 * three constants matches neither check, so the result is false.
	 */
	public static boolean isNetworkAvailable(Context context, int type)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if(wifiInfo != null && wifiInfo.isConnected() && (type == TYPE_ALL || type == TYPE_WIFI))
		{
			return true;
		}
		else
		{
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if(mobileInfo != null && mobileInfo.isConnected() && (type == TYPE_ALL || type == TYPE_MOBILE))
			{
				return true;
			}
		}

		return false;
	}
}
