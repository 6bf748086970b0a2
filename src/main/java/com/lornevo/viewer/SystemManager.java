/*
 * Keeps the extension listeners in the order they were added and relays each activity event to all
 * of them. It also pairs each permission request with its result listener by request code. Stop
 * and destroy go out in two passes: the will-step reaches every listener before the step itself
 * reaches any. The last constructed instance is reachable statically.
 */
package com.lornevo.viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the activity's events to the extension listeners, and asks the activity for permissions.
 */
public class SystemManager {

	private static final String TAG = "SystemManager";

	/**
	 * Overwritten by each new instance, so systemManager returns the latest one, or null before
	 * any is made.
	 */
	private static SystemManager sSystemManager = null;

	private final Activity mActivity;
	private final List<ActivityListener> mListeners = new ArrayList<ActivityListener>();
	private final SparseArray<PermissionResultListener> mPermissionListeners = new SparseArray<PermissionResultListener>();

	public SystemManager(Activity activity) {
		mActivity = activity;
		sSystemManager = this;
	}

	public static SystemManager systemManager() {
		return sSystemManager;
	}

	public void addListener(ActivityListener listener) {
		mListeners.add(listener);
	}

	// 200 where the permission is granted, 403 where it is not
	public int getPermission(String permission) {
		return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 200 : 403;
	}

	public void requestPermission(String tag, String permission, int requestCode, PermissionResultListener listener) {
		Log.i(TAG, tag + " requests " + permission);
		// A second request with the same code replaces the earlier listener, which then never
		// hears an answer.
		mPermissionListeners.put(requestCode, listener);
		mActivity.requestPermissions(new String[] { permission }, requestCode);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionResultListener listener = mPermissionListeners.get(requestCode);
		if (listener == null)
			return;
		// Removed before the callback, so a repeated answer for the same code finds nothing and is
		// ignored.
		mPermissionListeners.remove(requestCode);
		// Only the first grant result counts, and an empty result array counts as denied, giving
		// 423.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		listener.onPermissionResult(granted ? 200 : 423);
	}

	public void onActivityCreate(Bundle savedInstanceState) {
		for (ActivityListener l : mListeners) l.onActivityCreate(savedInstanceState);
	}

	public void onActivityStart() {
		for (ActivityListener l : mListeners) l.onActivityStart();
	}

	public void onActivityResume() {
		for (ActivityListener l : mListeners) l.onActivityResume();
	}

	public void onActivityPause() {
		for (ActivityListener l : mListeners) l.onActivityPause();
	}

	public void onActivityStop() {
		// Every listener gets onActivityWillStop before any gets onActivityStop; onActivityDestroy
		// works the same way below.
		for (ActivityListener l : mListeners) l.onActivityWillStop();
		for (ActivityListener l : mListeners) l.onActivityStop();
	}

	public void onActivityDestroy() {
		for (ActivityListener l : mListeners) l.onActivityWillDestroy();
		for (ActivityListener l : mListeners) l.onActivityDestroy();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		for (ActivityListener l : mListeners) l.onWindowFocusChanged(hasFocus);
	}

	public void onTrimMemory(int level) {
		for (ActivityListener l : mListeners) l.onTrimMemory(level);
	}

	public void onNewIntent(Intent intent) {
		for (ActivityListener l : mListeners) l.onNewIntent(intent);
	}
}
