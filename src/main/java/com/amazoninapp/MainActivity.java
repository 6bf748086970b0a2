/*
 * Builds the SystemManager in onCreate, registers the five extension listeners with it, and
 * forwards every lifecycle, focus, memory, new-intent and permission event to it, which passes
 * each on to the listeners in the order they were added. When the activity is coming up,
 * forwarding follows the superclass call. In pause, stop and destroy it comes before, so listeners
 * run before the superclass has done its own work. The activity also keeps the last load step the
 * game reported.
 */
package com.amazoninapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloader;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.lornevo.extensions.s3eAbsGoogleMobileAds.s3eAbsGoogleMobileAds;
import com.lornevo.extensions.s3eAbsSystem.s3eAbsSystem;
import com.lornevo.extensions.s3eNotifications.s3eNotifications;
import com.lornevo.extensions.s3eVungle.s3eVungle;
import com.lornevo.viewer.SystemManager;

/**
 * The game's activity: makes the SystemManager and one of each extension, and hands them every
 * activity event.
 */
public class MainActivity extends LoaderActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Set in onCreate and never cleared here, so it holds the most recently created activity, even
	 * after that one is destroyed.
	 */
	private static MainActivity sMainActivity = null;

	private SystemManager mSystemManager = null;
	/**
	 * Stays -1 until loadStepCompleted is first called; MainActivityTest expects s3eAbsSystem's
	 * load-step call to set it.
	 */
	private int mLoadStep = -1;

	public static MainActivity GetMainActivity() {
		return sMainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sMainActivity = this;
		mSystemManager = new SystemManager(this);
		// The add order is the dispatch order for every event, so s3eAbsSystem hears each one
		// first and s3eGoogleAPKDownloader last.
		mSystemManager.addListener(new s3eAbsSystem());
		mSystemManager.addListener(new s3eNotifications());
		mSystemManager.addListener(new s3eAbsGoogleMobileAds());
		mSystemManager.addListener(new s3eVungle());
		mSystemManager.addListener(new s3eGoogleAPKDownloader());
		// Create is forwarded only after all five are registered, so each of them receives it.
		mSystemManager.onActivityCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSystemManager.onActivityStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSystemManager.onActivityResume();
	}

	@Override
	protected void onPause() {
		mSystemManager.onActivityPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mSystemManager.onActivityStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mSystemManager.onActivityDestroy();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mSystemManager.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		mSystemManager.onTrimMemory(level);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mSystemManager.onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mSystemManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void loadStepCompleted(int loadStep) {
		Log.i(TAG, "loadStepCompleted " + loadStep);
		mLoadStep = loadStep;
	}

	public int getLoadStep() {
		return mLoadStep;
	}
}
