// Stand-in for Google's APK expansion downloader library (not served): the download service. Where
// to fetch an expansion file comes only from Google Play's licence server, which can't be had here,
// and a stand-in for a licence server always refuses: each licence check ends in
// STATE_FAILED_UNLICENSED. The service tells the client it was given its state.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

    private static final String TAG = "DownloaderService";

    private Messenger mClient = null;
    private int mState = IDownloaderClient.STATE_IDLE;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    mClient = msg.replyTo;
                    notifyClient();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicence();
                    break;
                default:
                    // the network flags: nothing is downloaded here, so they change nothing
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    private void checkLicence() {
        String key = getPublicKey();
        Log.i(TAG, "licence check with a key of " + key.length() + " characters: refused");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        notifyClient();
    }

    private void notifyClient() {
        if (mClient == null)
            return;
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "the client is gone: " + e);
            mClient = null;
        }
    }
}
