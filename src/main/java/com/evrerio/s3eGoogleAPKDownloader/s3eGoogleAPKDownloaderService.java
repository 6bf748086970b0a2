/*
 * Gives the expansion-file downloader base service the settings it asks for: a licensing public
 * key read from a bundled asset, a salt array, and the alarm receiver's class name.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class s3eGoogleAPKDownloaderService extends DownloaderService
{
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final String LOG_TAG = "Abs_s3eGoogleAPKDownloaderService_JAVA";
    
	@Override
    public String getPublicKey()
    {
		// Stays empty if the asset is missing or unreadable, and both failures are only logged, so
		// callers get an empty key rather than an exception.
		String result = "";
		try
		{
	        InputStream assetsInputStream = getAssets().open("google_lic_pub_key.txt");
	        // The buffer is sized from available() and filled by one read call.
	        int size = assetsInputStream.available();
	        byte[] buffer = new byte[size];
	        assetsInputStream.read(buffer);
	        assetsInputStream.close();
			result = new String(buffer);
		}
		catch (FileNotFoundException e)
		{
			Log.i(LOG_TAG, "getPublicKey FileNotFoundException");
		}
		catch (IOException e)
		{
			Log.i(LOG_TAG, "getPublicKey IOException");
		}
		Log.i(LOG_TAG, "getPublicKey " + result);
        return result;
    }

	@Override
    public byte[] getSALT()
    {
        return SALT;
    }

	@Override
    public String getAlarmReceiverClassName()
    {
        // Derived from the class itself, so renaming or moving the receiver keeps this name in
        // step.
        return s3eGoogleAPKDownloaderAlarmReceiver.class.getName();
    }
}
