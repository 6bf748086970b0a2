/*
 * Tests s3eAbsSystem against a local CrashService that records the calls it receives, so the
 * session, crash and crash-report posts can be awaited and inspected. Before Host.start, each test
 * resets the static firstRun flag and installs a recording default exception handler. The
 * extension then starts as in a new process and can be checked to hand crashes on. Beyond crash
 * reporting, the tests cover settings, device info, file jobs, URL and mail intents, the
 * keep-screen-on flag, the accelerometer, focus events and the install referrer.
 */
package com.lornevo.extensions.s3eAbsSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.amazoninapp.Host;
import com.amazoninapp.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import crash.CrashService;

@RunWith(RobolectricTestRunner.class)
public class s3eAbsSystemTest {

    private CrashService crash;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private s3eAbsSystem abs;
    /**
     * Filled by the handler set in start; the crash tests expect the very throwable to arrive here
     * exactly once.
     */
    private final List<Throwable> previousHandlerSaw = new ArrayList<>();

    // a new process: the settings are read and the crash report session starts again
    @Before
    public void start() throws Exception {
        // Built per test and stopped after it, so recorded calls never carry over between tests.
        crash = new CrashService(18337, "local-app-id", "local-rest-key");
        // Set before Host.start: the crash tests expect this recorder to receive each crash after
        // the handler installed during start has reported it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousHandlerSaw.add(e));
        Field firstRun = s3eAbsSystem.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        // firstRun is static and private, so it is set by reflection to make the next start behave
        // as the first one.
        firstRun.set(null, true);
        controller = Host.start();
        activity = controller.get();
        abs = s3eAbsSystem.instance;
    }

    @After
    public void stop() {
        crash.stop();
    }

    /**
     * Polls the recorded calls up to 200 times, 50 ms apart, about 10 seconds in all, because
     * posts arrive asynchronously and under the list's lock. Fails if no call has the name.
     */
    private CrashService.Call await(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (crash.calls) {
                for (CrashService.Call call : crash.calls) {
                    if (call.name.equals(name))
                        return call;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " call reached the crash service");
    }

    private File reportFile(String name) {
        // The app's external files folder, where the test expects the last crash report as html
        // and as json.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.amazoninapp/files/" + name);
    }

    @Test
    public void settingsAreReadWithDefaultsWhereMissing() {
        // Present keys give the configured values, and missing ones give the default passed in,
        // for strings and ints alike.
        assertEquals("google", s3eAbsSystem.s3eAbsConfigGetString("Game", "Market", null));
        assertEquals(2, s3eAbsSystem.s3eAbsConfigGetInt("Game", "VersionGraphic", 0));
        assertEquals("none", s3eAbsSystem.s3eAbsConfigGetString("Game", "Missing", "none"));
        assertEquals(9, s3eAbsSystem.s3eAbsConfigGetInt("Crash", "Missing", 9));
    }

    @Test
    public void startPostsTheSession() throws Exception {
        // Start posts a session with no further call, and its udid is expected to equal string
        // info 33.
        JSONObject session = new JSONObject(await("session").body);
        assertEquals(abs.s3eAbsSystemGetString(33), session.getJSONObject("user").getString("udid"));
        JSONObject details = session.getJSONObject("details");
        assertEquals("s3e-extensions", details.getString("appId"));
        assertEquals("google", details.getString("market"));
        assertEquals(1002003, details.getInt("version"));
        assertEquals("ANDROID " + Build.VERSION.SDK_INT, details.getString("os"));
        assertEquals(Build.MODEL, details.getString("device"));
    }

    @Test
    public void errorIsSavedAndPostedOncePerSubject() throws Exception {
        // A later value for the same key replaces the earlier one, so details carry desert, not
        // forest; Speed appears even though it is set with false.
        abs.s3eAbsSystemSetAppStateParam("Level", "forest", true);
        abs.s3eAbsSystemSetAppStateParam("Level", "desert", true);
        abs.s3eAbsSystemSetAppStateParamI("Coins", 7, true);
        abs.s3eAbsSystemSetAppStateParamF("Speed", 1.5f, false);
        abs.s3eAbsSystemSendError("net: timeout", "at Game.run");

        JSONObject details = new JSONObject(await("crash").body).getJSONObject("details");
        // For "net: timeout" the test expects subject net, with the full text as message.
        assertEquals("net", details.getString("subject"));
        assertEquals("net: timeout", details.getString("message"));
        assertEquals("desert", details.getString("Level"));
        assertEquals(7, details.getInt("Coins"));
        assertEquals(1.5, details.getDouble("Speed"), 0.001);
        assertEquals("com.amazoninapp", details.getString("BundleID"));
        assertEquals("s3e-extensions", details.getString("appId"));

        CrashService.Call report = await("crashReport");
        // Message and stack are joined with no separator before hashing, here "net: timeoutat
        // Game.run".
        assertEquals("viewer_java: " + abs.md5Hash("net: timeoutat Game.run"), report.fields.get("subject"));
        String text = report.fields.get("text");
        assertTrue(text, text.contains("<b>Level:</b> desert<br>") && !text.contains("forest"));
        assertTrue(text, text.contains("-x-x-x-Message:-x-x-x-<br>net: timeoutat Game.run<br>"));
        // The saved html is the posted text, byte for byte.
        assertEquals(text, new String(Files.readAllBytes(reportFile("lastCrashReport.html").toPath())));
        assertTrue(reportFile("lastCrashReport.json").isFile());

        // A second error with the same subject, net, leaves the saved report unchanged.
        abs.s3eAbsSystemSendError("net: refused", "");
        assertFalse(new String(Files.readAllBytes(reportFile("lastCrashReport.html").toPath())).contains("refused"));
    }

    @Test
    public void javaCrashIsReportedThenHandedToThePreviousHandler() throws Exception {
        RuntimeException crashCause = new RuntimeException("outer", new IllegalStateException("inner"));
        // Calls the handler now in place directly, as the thread would on an uncaught throw.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crashCause);

        assertEquals(Collections.singletonList(crashCause), previousHandlerSaw);
        JSONObject details = new JSONObject(await("crash").body).getJSONObject("details");
        assertEquals("java", details.getString("subject"));
        // With a cause, the reported stack begins at the cause's top frame, not the outer
        // exception's.
        assertTrue(details.getString("stack").startsWith(crashCause.getCause().getStackTrace()[0].toString()));
        assertTrue(await("crashReport").fields.get("text").contains(
                "java::Uncought exception: java.lang.RuntimeException: outer, couse: java.lang.IllegalStateException: inner"));
    }

    @Test
    public void javaCrashWithoutCauseReportsItsOwnStack() throws Exception {
        RuntimeException crashed = new RuntimeException("alone");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crashed);

        JSONObject details = new JSONObject(await("crash").body).getJSONObject("details");
        // Without a cause, the throwable's own top frame leads the stack.
        assertTrue(details.getString("stack").startsWith(crashed.getStackTrace()[0].toString()));
    }

    @Test
    public void lowMemoryIsReportedWhileRunningOnly() throws Exception {
        // While running, a complete trim sends a Memory crash and sets memoryWarningSent.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals("Memory", new JSONObject(await("crash").body).getJSONObject("details").getString("subject"));
        assertTrue(abs.memoryWarningSent);

        // A fresh instance, never registered with SystemManager, that is paused and then trimmed
        // sends nothing.
        s3eAbsSystem second = new s3eAbsSystem();
        second.onActivityPause();
        second.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertFalse(second.memoryWarningSent);
    }

    @Test
    public void focusReachesNativeCode() {
        // Drains the callbacks from start so that only the focus events are compared.
        Host.calls();
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(false);
        // Gaining focus is event 2 and losing it event 3, each followed by a space.
        assertEquals(Arrays.asList("s3eAbsSystemEventCallback 2 ", "s3eAbsSystemEventCallback 3 "), Host.calls());
    }

    @Test
    public void deviceInfo() {
        assertEquals(18, abs.s3eAbsSystemGetInt(0));
        // The SDK level sits in the upper 16 bits: SDK 28 gives 28 << 16 = 1835008.
        assertEquals(Build.VERSION.SDK_INT << 16, abs.s3eAbsSystemGetInt(32));
        assertEquals("ANDROID", abs.s3eAbsSystemGetString(0));
        assertEquals("ANDROID " + Build.VERSION.SDK_INT, abs.s3eAbsSystemGetString(32));
        // Index 4 is the language alone, 31 the full locale such as en_US, and 32 the OS name with
        // the SDK level.
        assertEquals(Locale.getDefault().getLanguage(), abs.s3eAbsSystemGetString(4));
        assertEquals(Locale.getDefault().toString(), abs.s3eAbsSystemGetString(31));
        assertEquals("com.amazoninapp", abs.s3eAbsSystemAppBundleID());
    }

    @Test
    public void fileJobs() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "game/saves");
        // Makes missing parents too, since game does not exist under the root yet.
        assertTrue(abs.s3eAbsSystemMakeDirectory(dir.getPath()));
        assertTrue(new File(dir, "slot1").createNewFile());
        // Lists names only, not paths; a missing folder gives null rather than an empty list.
        assertEquals(Collections.singletonList("slot1"), abs.s3eAbsSystemGetFileListDirectory(dir.getPath()));
        assertEquals(null, abs.s3eAbsSystemGetFileListDirectory(new File(root, "none").getPath()));

        // Relative paths resolve against external storage, and absolute paths work too.
        assertTrue(abs.s3eAbsSystemFileIsDir("game/saves"));
        assertTrue(abs.s3eAbsSystemFileIsFile("game/saves/slot1"));
        assertFalse(abs.s3eAbsSystemFileIsFile("game/saves"));
        assertTrue(abs.s3eAbsSystemFileIsFile(new File(dir, "slot1").getPath()));

        // Deleting a folder fails while it still holds slot1, and succeeds once it is empty.
        assertFalse(abs.s3eAbsSystemDeleteDirectory(dir.getPath()));
        assertTrue(abs.s3eAbsSystemDeleteFile(new File(dir, "slot1").getPath()));
        assertTrue(abs.s3eAbsSystemDeleteDirectory(dir.getPath()));
    }

    @Test
    public void openUrlAndMail() {
        // A web URL opens through ACTION_VIEW with the URL as data.
        assertTrue(abs.s3eAbsSystemOpenURL("https://example.com/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());

        // A mailto becomes ACTION_SEND: the comma-separated addresses are split into the recipient
        // array, and the subject is percent-decoded, %20 to a space.
        assertTrue(abs.s3eAbsSystemOpenURL("mailto:a@example.com,b@example.com?subject=Hi%20there&body=hello"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A mailto without a query is accepted too.
        assertTrue(abs.s3eAbsSystemOpenURL("mailto:a@example.com"));

        // The argument is a package name: this app's own is installed, and an unknown one is not.
        assertTrue(abs.s3eAbsSystemCanOpenURL("com.amazoninapp"));
        assertFalse(abs.s3eAbsSystemCanOpenURL("com.example.unknown"));
    }

    @Test
    public void preventSleep() {
        abs.s3eAbsSystemPreventSleep(true);
        // The flag is only checked after the main looper runs, which lets any work the call posted
        // apply it.
        Host.idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        abs.s3eAbsSystemPreventSleep(false);
        Host.idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void accelerometerSwapsXAndYAndFollowsPauseAndResume() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);

        assertTrue(abs.s3eAbsSystemStartAccelerometer());
        assertTrue(shadow.hasListener(abs));
        float g = SensorManager.GRAVITY_EARTH;
        // Readings come in thousandths of g with x and y swapped: y of -g/2 becomes X -500, x of g
        // becomes Y 1000, and z of g/4 stays Z 250.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { g, -g / 2, g / 4 }).build());
        assertEquals(-500, abs.s3eAbsSystemGetAccelerometerX());
        assertEquals(1000, abs.s3eAbsSystemGetAccelerometerY());
        assertEquals(250, abs.s3eAbsSystemGetAccelerometerZ());

        // Pause unregisters the listener, and resume registers it again without another start
        // call.
        controller.pause();
        assertFalse(shadow.hasListener(abs));
        controller.resume();
        assertTrue(shadow.hasListener(abs));

        // Stopping unregisters the listener while the activity is still resumed.
        abs.s3eAbsSystemStopAccelerometer();
        assertFalse(shadow.hasListener(abs));
    }

    @Test
    public void installReferrerAfterItsBroadcast() {
        // Empty until a referrer broadcast has been received.
        assertEquals("", abs.s3eAbsSystemAppInstallReferrer());
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source=test"));
        // The broadcast is delivered on the main looper, so it must idle before the referrer is
        // read back.
        Host.idle();
        assertEquals("utm_source=test", abs.s3eAbsSystemAppInstallReferrer());
    }
}
