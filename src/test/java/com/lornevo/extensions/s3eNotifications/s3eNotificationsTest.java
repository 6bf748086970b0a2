/*
 * Checks the notification extension under Robolectric. s3eNotificationsCreate schedules a
 * JobScheduler job whose id comes from the due time and whose extras carry the title, message and
 * picture path, and it saves the tasks to scheduledNotTask.ser. runJob plays the scheduler's part:
 * it starts AggressiveJobService with such a job and returns the notification posted, whose tap
 * intent is then handed to the activity. Every test starts from the shared sInstance with all
 * tasks erased, and the last test builds a fresh instance to read the saved file back.
 */
package com.lornevo.extensions.s3eNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.amazoninapp.Host;
import com.amazoninapp.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class s3eNotificationsTest {

    private ActivityController<MainActivity> controller;
    private s3eNotifications notifications;
    private JobScheduler scheduler;

    @Before
    public void start() {
        controller = Host.start();
        notifications = s3eNotifications.sInstance;
        scheduler = (JobScheduler) controller.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Null title and message erase every task (see eraseByTitleAndMessageOrAll), so tasks an
        // earlier test left in the shared instance don't count here.
        notifications.s3eNotificationsErase(null, null);
    }

    /**
     * Integer division drops the milliseconds, so the result can fall up to a second short of now
     * plus seconds; the latency check below allows for it.
     */
    private static long inSeconds(long seconds) {
        return System.currentTimeMillis() / 1000 + seconds;
    }

    private List<JobInfo> jobs() {
        return scheduler.getAllPendingJobs();
    }

    // the job of the notification due at timeStamp (seconds), whose id is those seconds modulo 10^9
    private JobInfo jobAt(long timeStamp) {
        // For example, a due time of 2,345,678,901 s gives job id 345,678,901, which fits an int.
        return scheduler.getPendingJob((int) (timeStamp % 1000000000));
    }

    // the job as the scheduler hands it to AggressiveJobService, then the notification it posted
    private Notification runJob(JobInfo job) {
        // JobParameters has no public constructor, so it is built by reflection with only the job
        // id and extras filled in. The class list must match that constructor in the Android
        // version Robolectric runs, or the call fails.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        AggressiveJobService service = Robolectric.buildService(AggressiveJobService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // These are taken away from the copy below, so only the notification this job posts is
        // left.
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // onStartJob must return true and yet have called jobFinished already, so the notification
        // is posted by the time it returns.
        assertTrue(service.onStartJob(params));
        assertTrue(shadowOf(service).getIsJobFinished());
        List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
        posted.removeAll(shown);
        assertEquals(1, posted.size());
        assertNotNull(manager.getNotificationChannel(posted.get(0).getChannelId()));
        return posted.get(0);
    }

    @Test
    public void createSchedulesTheJobAndSavesTheTask() {
        long when = inSeconds(60);
        notifications.s3eNotificationsCreate("Title", "Message", "data1", when, 0, "pictures/big.png");
        Host.idle();

        assertEquals(1, jobs().size());
        JobInfo job = jobs().get(0);
        assertEquals((int) (when % 1000000000), job.getId());
        // Latency is held only to within 5 s of the 60 s asked for, because of the truncation in
        // inSeconds and the time spent before scheduling; the deadline must be exactly 30 s later.
        assertTrue(job.getMinLatencyMillis() > 55000 && job.getMinLatencyMillis() < 65000);
        assertEquals(job.getMinLatencyMillis() + 30000, job.getMaxExecutionDelayMillis());
        assertEquals("Title", job.getExtras().getString("title"));
        assertEquals("Message", job.getExtras().getString("message"));
        assertTrue(job.getExtras().getString("bigPicture").startsWith(controller.get().getExternalCacheDir() + "/Notifications/bigPictureFile.jobId." + job.getId()));
        assertTrue(new File(controller.get().getCacheDir(), "scheduledNotTask.ser").length() > 8);

        // Neither a due time 5 s in the past nor a null title is scheduled, so the count stays at
        // the first task.
        notifications.s3eNotificationsCreate("Late", "Message", "data2", inSeconds(-5), 0, "");
        notifications.s3eNotificationsCreate(null, "Message", "data3", inSeconds(60), 0, "");
        assertEquals(1, notifications.s3eNotificationsGetScheduleSize());
    }

    @Test
    public void jobPostsTheNotificationWithItsBigPicture() throws Exception {
        // The file at the job's bigPicture path is overwritten with the launcher icon, so the job
        // has a real PNG to decode; the source path is relative, so the tests must run from the
        // module root.
        notifications.s3eNotificationsCreate("Title", "Message", "data", inSeconds(60), 0, "none.png");
        JobInfo job = jobs().get(0);
        File picture = new File(job.getExtras().getString("bigPicture"));
        Files.write(picture.toPath(), Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")));

        Notification notification = runJob(job);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The job deletes the picture file after use.
        assertFalse(picture.exists());
    }

    @Test
    public void eraseByTitleAndMessageOrAll() {
        long later = inSeconds(120);
        // A's id is the last digits of B's; any asset serves as B's picture
        notifications.s3eNotificationsCreate("A", "first", "a", 4000000000L + later % 10000000, 0, "");
        notifications.s3eNotificationsCreate("B", "second", "b", later, 0, "app_public.icf");
        File picture = new File(jobAt(later).getExtras().getString("bigPicture"));
        assertTrue(picture.exists());
        assertEquals(2, notifications.s3eNotificationsGetScheduleSize());

        // A task is erased only when title and message both match it. Here 0 comes with a task
        // removed and 1 with none matched, so the mixed pair erases nothing and the repeat of (A,
        // first) finds nothing.
        assertEquals(1, notifications.s3eNotificationsErase("A", "second"));
        assertEquals(0, notifications.s3eNotificationsErase("A", "first"));
        assertEquals(1, notifications.s3eNotificationsGetScheduleSize());
        assertTrue(picture.exists());
        assertEquals(1, notifications.s3eNotificationsErase("A", "first"));

        assertEquals(1, notifications.s3eNotificationsErase(null, null));
        assertEquals(0, notifications.s3eNotificationsGetScheduleSize());
    }

    @Test
    public void tapOnTheNotificationReportsTheLaunch() {
        long first = inSeconds(60);
        long second = inSeconds(120);
        notifications.s3eNotificationsCreate("Title", "Message", "reward=5", first, 0, "");
        notifications.s3eNotificationsCreate("Later", "Message", "reward=9", second, 0, "");
        Notification notification = runJob(jobAt(first));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The calls so far are read and dropped, so the next assertion sees only what the tap
        // causes.
        Host.calls();

        // The saved tap intent, delivered to the running activity, reports the notification's data
        // to the native side; afterwards the launch query answers 1.
        controller.newIntent(tap);
        assertEquals(Collections.singletonList("s3eNotificationsAppWasLaunchedWithCallback reward=5"), Host.calls());
        assertEquals(1, notifications.s3eNotificationsGetLaunchNotification());
        Host.calls();

        // shown beside the first one, it keeps its own data
        Notification later = runJob(jobAt(second));
        controller.newIntent(shadowOf(later.contentIntent).getSavedIntent());
        assertEquals(Collections.singletonList("s3eNotificationsAppWasLaunchedWithCallback reward=9"), Host.calls());
    }

    @Test
    public void savedTasksAreReadBackLessThosePast() throws Exception {
        long soon = inSeconds(1);
        notifications.s3eNotificationsCreate("Soon", "past", "s", soon, 0, "");
        notifications.s3eNotificationsCreate("Later", "future", "l", inSeconds(3600), 0, "");
        File saved = new File(controller.get().getCacheDir(), "scheduledNotTask.ser");
        // The file written at create is deleted, so only Terminate can have written what the fresh
        // instance reads.
        assertTrue(saved.delete());
        notifications.s3eNotificationsTerminate();
        while (System.currentTimeMillis() <= soon * 1000) {
            Thread.sleep(100);
        }

        // For the fresh instance, 1 for Soon shows it was dropped as past, and 0 for Later shows
        // it was read back.
        s3eNotifications next = new s3eNotifications();
        assertEquals(1, next.s3eNotificationsErase("Soon", "past"));
        assertEquals(0, next.s3eNotificationsErase("Later", "future"));
    }
}
