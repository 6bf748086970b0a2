/*
 * Shows a local notification when JobScheduler runs one of the jobs built by
 * MessageService.scheduleJob. onStartJob calls showNotification, which reads title, message, data
 * and an optional picture path from the job extras. It builds a notification whose tap opens a
 * fixed activity carrying those extras, posts it under a random id and finishes the job without
 * rescheduling. A picture path in the extras is read from disk and the file deleted; only a
 * successfully decoded bitmap turns the notification into big-picture style.
 */
package com.lornevo.extensions.s3eNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Random;

import string.R;

public class AggressiveJobService extends JobService {

    private static final String TAG = "s3eNotifications [JobService]";

    /**
     * Runs when the service is started through startService, as MessageService.configure does;
     * START_REDELIVER_INTENT asks the system to restart the service and redeliver the intent if
     * the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "on start command! start id: " + startId);
        return START_REDELIVER_INTENT;
    }

    /**
     * showNotification runs synchronously and calls jobFinished itself, so the job is already
     * closed when true is returned here.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "on start job: " + params.getJobId());
        showNotification(params);
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule a job that is stopped before jobFinished is
     * called.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "on stop job: " + params.getJobId());
        return true;
    }

    private void showNotification(JobParameters params) {

        long currentTime = System.currentTimeMillis();
        Log.i(TAG, "show notification! time: " + currentTime);
        // Bundle.getString yields null for a missing key; only bigPicture is checked for null, and
        // title, message and data pass on as they are.
        String title = params.getExtras().getString("title");
        String message = params.getExtras().getString("message");
        String bigPicture = params.getExtras().getString("bigPicture");
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Log.i(TAG, "title: " + title + " message: " + message );
        Intent resultIntent = new Intent();
        resultIntent.setComponent(new ComponentName(
                AggressiveJobService.this.getPackageName(),
                "com.amazoninapp.MainActivity"
        ));
        // s3eNotifications.onNewIntent acts only on an intent with extras.
        resultIntent.putExtra("title", title);
        resultIntent.putExtra("message", message);
        resultIntent.putExtra("data", params.getExtras().getString("data"));
        // The job id as request code keeps each notification's PendingIntent, and its data, apart.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        AggressiveJobService.this,
                        params.getJobId(),
                        resultIntent,
                        0
                );
        int notificationMipmap;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationMipmap = R.mipmap.ic_launcher_transperent;
        }
        else {
            notificationMipmap = R.mipmap.ic_launcher;
        }
        Random rand = new Random();
        // Random value in 1..10000000 serves as the notification id, so repeated jobs don't replace
        // each other.
        int pickedNumber = rand.nextInt(10000000) + 1;
        // Android 8 and later drop a notification whose channel was never created.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("abs", getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "abs")
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(soundUri)
                        .setSmallIcon(notificationMipmap)
                        .setContentIntent(resultPendingIntent)
                        .setPriority(Notification.PRIORITY_DEFAULT);

        // There are three outcomes here: no picture key, an empty path, or a path to read. Only a
        // decoded bitmap changes the style; in every other case a plain text notification is
        // posted.
        if(bigPicture != null ) {
            String bigPictureFilePath = null;
            Bitmap bitmap = null;
            if( bigPicture.length() > 0 ) {
                try {
                    bigPictureFilePath = bigPicture;
                    File bigPictureFile = new File(bigPictureFilePath);
                    InputStream i = new FileInputStream(bigPictureFile);
                    bitmap = BitmapFactory.decodeStream(i);
                    // The stream is closed and the file deleted right after decoding, even when
                    // decodeStream returned null, so each cached picture copy is shown at most
                    // once.
                    try{
                        i.close();
                        if(bigPictureFile.delete()) {
                            Log.d(TAG, "bigPictureFile: " + bigPictureFile.getName() + " is deleted!");
                        } else {
                            Log.d(TAG, "bigPictureFile: Delete operation is failed!");
                        }
                    } catch(Exception e) {
                        Log.d(TAG, "bigPictureFile: Exception " + e);
                    }
                } catch(FileNotFoundException e) {
                    Log.e(TAG, "bigPictureFile: FileNotFoundException " + e);
                }
                if(bitmap != null) {
                    NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                    s.setSummaryText(message);
                    builder.setStyle(s);
                    // Auto-cancel is set only for the big-picture case, so plain notifications
                    // stay in the shade after being tapped.
                    builder.setAutoCancel(true);
                    Log.d(TAG, "bigPictureFile: SUCCESS! " + bitmap.getAllocationByteCount() + " bytes");
                } else {
                    Log.d(TAG, "bigPictureFile: loading error (bitmap == null)");
                }
            } else {
                Log.d(TAG, "bigPictureFile: no file name (lenght == 0)");
            }
        } else {
            Log.d(TAG, "bigPictureFile: no file name");
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(pickedNumber, builder.build());
        // false tells the scheduler the work succeeded and the job should not be rescheduled.
        jobFinished(params, false);

    }

}
