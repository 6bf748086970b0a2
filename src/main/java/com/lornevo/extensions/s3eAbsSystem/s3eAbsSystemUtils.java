package com.lornevo.extensions.s3eAbsSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps the referrer that Google Play hands the installed app in its INSTALL_REFERRER broadcast,
 * and gives it back to s3eAbsSystem.
 */
public class s3eAbsSystemUtils extends BroadcastReceiver {

	private static final String TAG = "s3eAbsSystem";
	private static final String PREFS = "s3eAbsSystemUtils";
	private static final String REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(REFERRER);
		Log.i(TAG, "install referrer received: " + referrer);
		// A broadcast without the extra leaves a stored referrer as it is; a later one replaces
		// it.
		if (referrer != null) {
			// apply writes to disk in the background, but the value is readable from these
			// preferences at once in this process.
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(REFERRER, referrer).apply();
		}
	}

	// "" until a referrer came
	public static String getInstallReferrer(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REFERRER, "");
	}
}
