/*
 * Tests s3eGoogleAPKDownloader as MainActivity creates it, simulating its service and permission
 * flow with Robolectric shadows and reading its native callbacks from Host.calls. Each test starts
 * from a fresh activity, an empty list of started services and EXP_PATH reset to the obb folder.
 * It then checks the callbacks for a file in place, a missing file, an unreadable one, progress
 * and each download state. EXP_PATH is shared static state the downloader changes: initialising
 * without the file moves it to the data folder.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.amazoninapp.Host;
import com.amazoninapp.MainActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class s3eGoogleAPKDownloaderTest {

    /**
     * Used both as the length of each placed expansion file and as the size passed to initialise,
     * so a placed file always matches.
     */
    private static final int SIZE = 609024;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    private s3eGoogleAPKDownloader downloader;

    @Before
    public void start() {
        // Reset before every start because earlier tests leave it at the data folder.
        Helpers.EXP_PATH = "/Android/obb/";
        controller = Host.start();
        activity = controller.get();
        app = activity.getApplication();
        downloader = s3eGoogleAPKDownloader.m_Activity;
        // Drops anything started during launch, so getNextStartedService sees only what the test
        // triggers.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Built with Helpers from the current EXP_PATH, so it must be called while EXP_PATH holds the
     * folder the test expects.
     */
    private File expansionFile(int version) {
        return new File(Helpers.generateSaveFileName(activity, Helpers.getExpansionAPKFileName(activity, true, version)));
    }

    private File putExpansionFile(int version) throws Exception {
        File file = expansionFile(version);
        // mkdirs returns false when the folder already exists, so the assert also checks that each
        // test starts without one.
        assertTrue(file.getParentFile().mkdirs());
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(SIZE);
        }
        return file;
    }

    private void assertServiceStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(s3eGoogleAPKDownloaderService.class.getName(), started.getComponent().getClassName());
    }

    // a missing file: the service is started, then bound when the activity starts again
    private void startAndBindTheService() {
        downloader.s3eGoogleAPKDownloaderInitialize(3, SIZE, true);
        assertEquals("/Android/data/", Helpers.EXP_PATH);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(s3eGoogleAPKDownloaderService.class.getName(), started.getComponent().getClassName());
        // The started intent is handed to a real service instance so that its binder can be given
        // to bindService.
        s3eGoogleAPKDownloaderService service = Robolectric.buildService(s3eGoogleAPKDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, s3eGoogleAPKDownloaderService.class), service.onBind(started));
        // Cycling the activity makes it start again, which is when the test expects the downloader
        // to bind.
        controller.pause().stop().restart().resume();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void fileInPlaceIsReportedComplete() throws Exception {
        File file = putExpansionFile(2);
        // Version and size match the placed file, so the test expects one complete callback
        // carrying its path and no service start.
        downloader.s3eGoogleAPKDownloaderInitialize(2, SIZE, true);
        assertEquals(Collections.singletonList("native_onDownloadCompleteCallback " + file.getPath()), Host.calls());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingFileStartsTheServiceWhichIsRefusedItsLicence() {
        startAndBindTheService();
        assertEquals(Collections.singletonList("native_onResponseCallback 1"), Host.calls());
    }

    @Test
    public void pauseThenANewStartAsksTheServiceToContinue() {
        startAndBindTheService();
        Host.calls();
        // STATE_FAILED is expected to map to response 2.
        downloader.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        assertEquals(Collections.singletonList("native_onResponseCallback 2"), Host.calls());

        // the stub connects again too, and Robolectric hands it the service anew: the state is sent twice
        downloader.s3eGoogleAPKDownloaderInitialize(3, SIZE, true);
        assertEquals(Collections.singleton("native_onResponseCallback 1"), new HashSet<>(Host.calls()));
    }

    @Test
    public void progressIsSentAsAFraction() {
        // Half of 609024 bytes done gives 304512 / 609024 = 0.5.
        downloader.onDownloadProgress(new DownloadProgressInfo(SIZE, SIZE / 2, 1000, 2.5f));
        assertEquals(Collections.singletonList("native_onDownloadUpdate 0.5"), Host.calls());
    }

    @Test
    public void failuresAreSentAsResponseCodes() {
        // Five states but four expected callbacks: fetching URL and no network give 2, a full card
        // 4, an unavailable card 3, and a pause by request sends nothing.
        for (int state : new int[] { IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE,
                IDownloaderClient.STATE_FAILED_SDCARD_FULL, IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE,
                IDownloaderClient.STATE_PAUSED_BY_REQUEST }) {
            downloader.onDownloadStateChanged(state);
        }
        assertEquals(Arrays.asList("native_onResponseCallback 2", "native_onResponseCallback 2",
                "native_onResponseCallback 4", "native_onResponseCallback 3"), Host.calls());
    }

    @Test
    public void completedIsReportedOnceWithTheFileInPlace() throws Exception {
        // Before the file exists a COMPLETED state gives response 1; once it is in place, two
        // COMPLETED states give a single complete callback.
        downloader.s3eGoogleAPKDownloaderInitialize(5, SIZE, true);
        Host.calls();
        downloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(Collections.singletonList("native_onResponseCallback 1"), Host.calls());

        File file = putExpansionFile(5);
        downloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        downloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(Collections.singletonList("native_onDownloadCompleteCallback " + file.getPath()), Host.calls());
    }

    @Test
    public void unreadableFileAsksForStoragePermission() {
        // A folder made where the file belongs can't be read as the file, so initialise asks for
        // storage permission and starts no service until the answer comes.
        assertTrue(expansionFile(4).mkdirs());
        ShadowActivity shadow = shadowOf(activity);

        downloader.s3eGoogleAPKDownloaderInitialize(4, SIZE, true);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Collections.singletonList(WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertNull(shadowOf(app).getNextStartedService());
        // Granted keeps the obb folder and denied, below, moves EXP_PATH to the data folder;
        // either way the service is started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("/Android/obb/", Helpers.EXP_PATH);
        assertServiceStarted();

        downloader.s3eGoogleAPKDownloaderInitialize(4, SIZE, true);
        request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("/Android/data/", Helpers.EXP_PATH);
        assertServiceStarted();
    }

    @Test
    public void alarmStartsTheService() {
        // Any intent will do, as the receiver ignores it.
        new s3eGoogleAPKDownloaderAlarmReceiver().onReceive(app, new Intent());
        assertServiceStarted();
    }
}
