/*
 * Drives MainActivity through Host and checks its wiring. Starting it must set the static handles
 * of the activity, the SystemManager and each extension, and pause and resume must reach
 * s3eAbsSystem. A load step reported through s3eAbsSystem must land in the activity, and a
 * permission answer must be routed by request code to its listener exactly once.
 */
package com.amazoninapp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloader;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.lornevo.extensions.s3eAbsGoogleMobileAds.s3eAbsGoogleMobileAds;
import com.lornevo.extensions.s3eAbsSystem.s3eAbsSystem;
import com.lornevo.extensions.s3eNotifications.s3eNotifications;
import com.lornevo.extensions.s3eVungle.s3eVungle;
import com.lornevo.viewer.PermissionResultListener;
import com.lornevo.viewer.SystemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startMakesEveryExtensionAndHandsThemTheEvents() {
        // Cleared first so the asserts below prove that this start set each handle, not an earlier
        // test.
        s3eAbsSystem.instance = null;
        s3eNotifications.sInstance = null;
        s3eAbsGoogleMobileAds.m_Activity = null;
        s3eVungle.sInstance = null;
        s3eGoogleAPKDownloader.m_Activity = null;

        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();

        assertSame(activity, MainActivity.GetMainActivity());
        assertSame(activity, LoaderAPI.getActivity());
        assertNotNull(SystemManager.systemManager());
        assertNotNull(s3eAbsSystem.instance);
        assertNotNull(s3eNotifications.sInstance);
        assertNotNull(s3eAbsGoogleMobileAds.m_Activity);
        assertNotNull(s3eVungle.sInstance);
        assertNotNull(s3eGoogleAPKDownloader.m_Activity);

        // isPause follows the lifecycle: true after pause, false again after resume.
        controller.pause();
        assertTrue(s3eAbsSystem.instance.isPause);
        controller.resume();
        assertFalse(s3eAbsSystem.instance.isPause);
        controller.pause().stop().destroy();
    }

    @Test
    public void loadStepReachesMainActivity() {
        MainActivity activity = Host.start().get();
        assertEquals(-1, activity.getLoadStep());
        s3eAbsSystem.instance.s3eAbsSystemLoadStepCompleted(4);
        // Running the main looper lets any work the call posted finish before the step is read.
        Host.idle();
        assertEquals(4, activity.getLoadStep());
    }

    @Test
    public void permissionAnswerReachesItsListenerOnce() {
        MainActivity activity = Host.start().get();
        final int[] result = { 0 };
        SystemManager manager = SystemManager.systemManager();
        // Storage is not granted at start, so getPermission gives 403.
        assertEquals(403, manager.getPermission(WRITE_EXTERNAL_STORAGE));
        manager.requestPermission("test", WRITE_EXTERNAL_STORAGE, 7, new PermissionResultListener(WRITE_EXTERNAL_STORAGE, 7) {
            @Override
            public void onPermissionResult(int r) {
                result[0] = r;
            }
        });
        String[] asked = { WRITE_EXTERNAL_STORAGE };
        // Code 8 has no listener, so this answer is dropped and result stays 0.
        activity.onRequestPermissionsResult(8, asked, new int[] { PERMISSION_GRANTED });
        assertEquals(0, result[0]);
        // A denial for code 7 maps to 423, and that code's listener is removed.
        activity.onRequestPermissionsResult(7, asked, new int[] { PERMISSION_DENIED });
        assertEquals(423, result[0]);
        // A second answer for code 7 finds no listener, so the result stays 423 even though this
        // one grants.
        activity.onRequestPermissionsResult(7, asked, new int[] { PERMISSION_GRANTED });
        assertEquals(423, result[0]);
    }
}
