/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, names
 * the current network type, and formats an interface's hardware address as colon-separated hex.
 * The hasConnection variants can also show the code 499 error toast through ErrorUtils when no
 * network is active. That toast appears only when the object was built from an Activity, because
 * noConnectionToast needs mActivity.
 */
package com.evvetia.library.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class ConnectionUtils {

	private Activity mActivity;
	private Context mContext;
	
	public ConnectionUtils(Context context) {
		mContext = context;
	}
	
	public ConnectionUtils(Activity activity) {
		mActivity = activity;
		// Keeps the activity for toasts but uses the application context for system services.
		mContext = mActivity.getApplicationContext();
	}
	
	private boolean hasActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Activity.CONNECTIVITY_SERVICE);      
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// Any active NetworkInfo counts as a connection; its connected state is not checked.
		return (ni != null);
	}
	
	public String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Activity.CONNECTIVITY_SERVICE);      
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		String networkType;

		if (ni == null) {
			networkType = "None";
		} else {			
			// Both mobile types map to "Mobile"; any type not listed becomes "Other".
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				networkType = "WiFi";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				networkType = "WiMAX";
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				networkType = "Bluetooth";
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				networkType = "Ethernet";
				break;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
				networkType = "Mobile";
				break;
			default:
				networkType = "Other";
			}
		}
		
		return networkType;
	}
	
	public boolean hasConnection() {
		return hasActiveNetwork();
	}

	public boolean hasConnection(boolean showErrorMessage) {
		boolean result = hasActiveNetwork();
		
		if (!result && showErrorMessage)
			noConnectionToast();
		
		return result;
	}

	/**
	 * The activity passed here only schedules the call on its UI thread; the toast itself still
	 * depends on mActivity.
	 */
	public boolean hasConnection(boolean showErrorMessage, final Activity activity) {
		boolean result = hasActiveNetwork();
		
		if (!result && showErrorMessage) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					noConnectionToast();
				}
			});
		}
		
		return result;
	}

	/**
	 * A null name takes the first interface enumerated; otherwise names match ignoring case. A
	 * matching interface with no hardware address, an exception or no match gives "". Each byte
	 * prints as two uppercase hex digits, e.g. {0x0A, 0xFF} gives "0A:FF".
	 */
	public static String getMACAddress(String interfaceName) {
		String addressString = "";
		
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				
				byte[] mac = intf.getHardwareAddress();
				
				if (mac == null)
					return "";
				
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));           
				
				// Drops the trailing colon the loop leaves; an empty address stays "".
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				
				return buf.toString();
			}
		} catch (Exception ex) {
		}
		return addressString;
	}
	
	/**
	 * Does nothing without an activity or once it is finishing.
	 */
	public void noConnectionToast() {
		if ((mActivity != null) && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					ErrorUtils.showError(499, mActivity);
				}
			});
		}
	}
	
}
