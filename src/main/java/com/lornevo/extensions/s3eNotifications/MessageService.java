/*
 * Schedules, counts and cancels notification jobs for AggressiveJobService through JobScheduler,
 * and manages the picture files those jobs show under the external cache's Notifications folder.
 * The constructor publishes itself through the static instance field. configure must run before
 * createNotification, because scheduleJob builds each JobInfo from the serviceComponent that
 * configure sets. scheduleJob copies the picture from the app assets into a cache file named after
 * the job id and message hash, puts that path in the job extras, and retries scheduling. The two
 * cancel methods remove the matching cache files or all of them.
 */
package com.lornevo.extensions.s3eNotifications;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.lornevo.utils.Cleaner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class MessageService {

    /**
     * Null until a MessageService is constructed; each later construction replaces it.
     */
    public static MessageService instance = null;

    public static MessageService getInstance() {
        return instance;
    }

    private static final String TAG = "s3eNotifications [MessageService]";
    private Intent aggressiveJobServiceIntent;
    private ComponentName serviceComponent;

    public MessageService(){
        this.instance = this;
    }

    /**
     * Starts AggressiveJobService once and keeps the component name that every later JobInfo
     * points at.
     */
    public void configure() {
        aggressiveJobServiceIntent = new Intent(LoaderAPI.getActivity().getApplicationContext(), AggressiveJobService.class);
        LoaderAPI.getActivity().getApplicationContext().startService(aggressiveJobServiceIntent);
        serviceComponent = new ComponentName(LoaderAPI.getActivity().getApplicationContext(), AggressiveJobService.class);
    }

    public int scheduledNotificationsSize() {
       JobScheduler js = (JobScheduler) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
       // JobScheduler lists every pending job of this app, so any job scheduled elsewhere in the
       // app is counted as well.
       return js.getAllPendingJobs().size();
    }

    public void createNotification(NotificationData notification) {
        scheduleJob(notification);
    }

    public void cancelNotification(int jobId) {
        JobScheduler js = (JobScheduler) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancel(jobId);
        // The cached picture is normally deleted only by the job when it runs, so a cancelled
        // job's file is removed here.
        bigPictureFilesRemover(jobId);
    }

    public void cancelAllNotifications() {
        JobScheduler js = (JobScheduler) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancelAll();
        // No job is left to show a picture, so every cached picture file goes.
        new Cleaner().recursiveCleaning(LoaderAPI.getActivity().getExternalCacheDir() + "/Notifications/");
    }

    public void bigPictureFilesRemover(int notificationId) {
        // notificationId must equal a file name's whole job id or message hash; only positive ids
        // delete anything
        Log.d(TAG, "bigPictureFile: Delete file that contains " + notificationId);
        try {
            // START DELETE JOB ===============================================================================================
            File directory = new File (LoaderAPI.getActivity().getExternalCacheDir() + "/Notifications/");
            if (!directory.exists()) {
                Log.d(TAG, "bigPictureFile: No cache dir!");
            } else {
                File[] files = directory.listFiles();
                for(File currFile: files) {
                    String currFileName = currFile.getName();
                    if(notificationId > 0) {
                        // The dots on both sides stop prefix matches: id 42 gives ".42.", which
                        // matches "bigPictureFile.jobId.42.messageHash.7.unique.987654.png" but
                        // not "jobId.420".
                        String idField = "." + Integer.toString(notificationId) + ".";
                        if (currFileName.contains(".jobId" + idField) || currFileName.contains(".messageHash" + idField)) {
                            if (currFile.delete()) {
                                Log.d(TAG, "bigPictureFile: " + currFile.getName() + " is deleted!");
                            } else {
                                Log.d(TAG, "bigPictureFile: Delete operation is failed!");
                            }                            
                        }
                    }
                }
            }
            // /END DELETE JOB ===============================================================================================
        } catch(Exception e) {
            Log.d(TAG, "bigPictureFile: Exception " + e);
        }
    }

    /**
     * Returns 0 for an empty string, otherwise String.hashCode, which can be negative;
     * bigPictureFilesRemover never matches a negative hash, because it acts only on positive ids.
     */
    public static int hashCode(String str) {
        int hash = 0;
        if (!str.isEmpty()) {
            hash = str.hashCode();
        }
        return hash;
    }

    private void scheduleJob(NotificationData notification) {
        int jobId = notification.notificationId;
        Log.d(TAG, "scheduling job! id: " + jobId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
        // firedate is a delay in milliseconds, not a clock time, because setMinimumLatency takes a
        // delay; firedate 60000 lets the job run between 60 s and 90 s after scheduling, with the
        // deadline forcing it by then.
        builder.setMinimumLatency(notification.firedate);
        builder.setOverrideDeadline(notification.firedate + TimeUnit.SECONDS.toMillis(30));
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("title", notification.title);
        bundle.putString("message", notification.message);
        bundle.putString("data", notification.data);
        // cacheDirExists becomes false only when mkdir throws SecurityException; the boolean
        // result of mkdir is not checked.
        boolean cacheDirExists = false;
        File directory = new File (LoaderAPI.getActivity().getExternalCacheDir() + "/Notifications/");
        if (directory.exists()) {
            cacheDirExists = true;
        } else {
            try{
                directory.mkdir();
                cacheDirExists = true;
            } catch (SecurityException e) {
                Log.e(TAG, "bigPictureFile: SecurityException");
            }

        }
        if( cacheDirExists == true ) {

            // START PROCESSING BIG PICTURE FILE ===============================================================================================
            String currTime = Long.toString(System.currentTimeMillis());
            // Takes the six digits before the last digit of the millisecond clock: a value ending
            // "...9876543" gives "987654", so two copies scheduled for one job at different times
            // get different names.
            String uniqueTime = currTime.substring(currTime.length() - 7, currTime.length() - 1);
            // For jobId 42 and message hash 7 this gives ".jobId.42.messageHash.7.unique.987654",
            // the fields that bigPictureFilesRemover matches on.
            String fileName = ".jobId." + Integer.toString(jobId) + ".messageHash." + Integer.toString(hashCode(notification.message)) + ".unique." + uniqueTime;
            String outputFilePath = LoaderAPI.getActivity().getExternalCacheDir() + "/Notifications/bigPictureFile" + fileName + ".png";
            try {
                Log.i(TAG, "bigPictureFile: loading " + notification.bigPictureFile);
                DataInputStream inp = new DataInputStream(LoaderAPI.getActivity().getAssets().open(notification.bigPictureFile));
                // The whole asset is read with one read call into a buffer sized by available().
                byte[] buffer = new byte[inp.available()];
                inp.read(buffer);
                inp.close();
                Log.i(TAG, "bigPictureFile: saving " + outputFilePath);
                File outputFile = new File(outputFilePath);
                OutputStream output = new FileOutputStream(outputFile);
                output.write(buffer);
                output.close();
            } catch(FileNotFoundException e) {
                Log.e(TAG, "bigPictureFile: FileNotFoundException " + e);
            } catch(IOException e) {
                Log.e(TAG, "bigPictureFile: IOException " + e);
            }
            // The path goes into the extras even when the copy failed; AggressiveJobService then
            // logs the missing file and posts a plain notification.
            bundle.putString("bigPicture", outputFilePath);            

        }
        builder.setExtras(bundle);
        JobScheduler js = (JobScheduler) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
       // retry until the pending job count changes, at most 10 times
       int allPendingJobsSize = js.getAllPendingJobs().size();
       int attemptsCount = 0;
       // If a new id adds a job, the count rises and the loop stops after one attempt; if the id
       // is already pending, schedule replaces that job, the count never changes, and the loop
       // schedules 10 times.
       while (true) {
           if( allPendingJobsSize == js.getAllPendingJobs().size() && attemptsCount < 10) {
                attemptsCount = attemptsCount + 1;
                if (js.schedule(builder.build()) <= 0) {
                   Log.e(TAG, "jobScheduler: RESULT_FAILURE");
                } else {
                   Log.i(TAG, "jobScheduler: RESULT_SUCCESS");
                }                
           } else {
               break;
           }
       }
       Log.i(TAG, "allPendingJobsSize: " + js.getAllPendingJobs().size());
    }

}
