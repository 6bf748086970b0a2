package com.lornevo.viewer;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the extensions: the activity hands each event to every listener through SystemManager.
 * Each event does nothing here, so an extension overrides only those it needs.
 */
public class ActivityListener {

	public void onActivityCreate(Bundle savedInstanceState) {}

	public void onActivityStart() {}

	public void onActivityResume() {}

	public void onActivityPause() {}

	/**
	 * SystemManager calls this on every listener before any of them gets onActivityStop; the same
	 * holds for onActivityWillDestroy and onActivityDestroy.
	 */
	public void onActivityWillStop() {}

	public void onActivityStop() {}

	public void onActivityWillDestroy() {}

	public void onActivityDestroy() {}

	public void onWindowFocusChanged(boolean hasFocus) {}

	public void onTrimMemory(int level) {}

	/**
	 * Protected, yet SystemManager reaches it from the same package.
	 */
	protected void onNewIntent(Intent intent) {}
}
