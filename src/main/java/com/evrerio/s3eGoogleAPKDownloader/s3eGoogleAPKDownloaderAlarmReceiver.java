/*
 * Ignores the received intent's contents and starts s3eGoogleAPKDownloaderService by explicit
 * class, so every broadcast routed to this receiver starts that service or hands it a new start.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the download service again when its alarm goes off.
 */
public class s3eGoogleAPKDownloaderAlarmReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "Abs_s3eGoogleAPKDownloaderAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "onReceive");
		context.startService(new Intent(context, s3eGoogleAPKDownloaderService.class));
	}
}
