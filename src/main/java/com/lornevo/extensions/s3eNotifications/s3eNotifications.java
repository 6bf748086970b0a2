/*
 * Bridges calls from the native engine to Android local notifications: it schedules each
 * notification through MessageService and keeps its own list of scheduled tasks (message, title,
 * fire time, id, picture file) so a later erase can find them by title and message. The list is
 * mirrored in a binary file in the app cache directory; the constructor loads it and drops entries
 * whose fire time has passed, and each create or erase rewrites the whole file. Launches from a
 * tapped notification are recorded in the static launchType and lastEventData, which onNewIntent
 * sets and s3eNotificationsGetLaunchNotification reports back to the engine through the native
 * callback.
 */
package com.lornevo.extensions.s3eNotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class s3eNotifications extends ActivityListener
{
	private static String TAG = "s3eNotifications";

	public static s3eNotifications sInstance = null;
	public static MessageService messageService = null;

	private static int RECURRENCE_NONE = 0;
	private static int RECURRENCE_DAY = 1;
	private static int RECURRENCE_WEEK = 2;
	private static int RECURRENCE_MONTH = 3;
	private static int RECURRENCE_YEAR = 4;

	private static int S3E_NOTIFICATIONS_LAUNCH_LOCAL = 1;
	private static int S3E_NOTIFICATIONS_LAUNCH_REMOTE = 2;
	private static int S3E_NOTIFICATIONS_LAUNCH_NONE = 3;

	/**
	 * Starts as NONE (3); in this class only onNewIntent changes it, to LOCAL (1).
	 */
	private static int  launchType = S3E_NOTIFICATIONS_LAUNCH_NONE;
	private static String  lastEventData = "no_data";

	private static String serializedSchaduledTasksFName = "scheduledNotTask.ser";
	/**
	 * Resolved once in the constructor from the app cache directory, so the activity from
	 * LoaderAPI must already exist when this listener is built.
	 */
	private final File serializedSchaduledTasksPath;

	/**
	 * Written first in the file; readScheduledTasks ignores a file that starts with any other
	 * value.
	 */
	public final int       CurFileVer			= 1000000;

	/**
	 * Set by the constructor below Lollipop; then creation returns early, the schedule size
	 * reports 0 and erase always clears everything.
	 */
	private static boolean isUnsupported = false;

	public s3eNotifications()
	{
		super();
		serializedSchaduledTasksPath = new File(LoaderAPI.getActivity().getApplicationContext().getCacheDir(), serializedSchaduledTasksFName);

		// Order matters: the path must be set before reading, and reading creates the list that
		// clearOldScheduledTasks walks.
		readScheduledTasks();
		clearOldScheduledTasks();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			isUnsupported = true;
		}
	}

	/**
	 * In-memory copy of the task file; every change to it here is followed by saveScheduledTasks.
	 */
	private ArrayList<ScheduledTask> scheduledTasks;

	@Override
	public void onActivityCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreate");		
		sInstance = this;
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			try
			{
				// The callback is only invoked if this reflective lookup of it succeeds; otherwise
				// the intent is ignored.
				s3eNotifications.class.getMethod("s3eNotificationsAppWasLaunchedWithCallback", String.class);
				Log.i(TAG, "onNewIntent() method exists");
			}
			catch (Exception e)
			{
				Log.i(TAG, "onNewIntent() method does not exist");
				return;
			}
			Log.i(TAG, "onNewIntent() extras were founded");
			launchType = S3E_NOTIFICATIONS_LAUNCH_LOCAL;
			// Passes the data of the tapped notification; an intent without it keeps the last.
			lastEventData = extras.getString("data", lastEventData);
			s3eNotificationsAppWasLaunchedWithCallback(lastEventData);
		}
		else
		{
			Log.i(TAG, "onNewIntent() no extras");
		}
	}

    /**
     * If the app was opened from a notification, the stored event data is sent again to the native
     * callback before the launch type (1 local, 3 none) is returned.
     */
    public int s3eNotificationsGetLaunchNotification()
    {
        Log.d(TAG, "s3eNotificationsGetLaunchNotification start");

        if (launchType != S3E_NOTIFICATIONS_LAUNCH_NONE) {
            s3eNotificationsAppWasLaunchedWithCallback(lastEventData);
        }

        return launchType;
    }

    public int s3eNotificationsGetScheduleSize ()
    {
        Log.d(TAG, "s3eNotificationsGetScheduleSize start");
        // Unsupported systems answer 0 without creating MessageService.
        return isUnsupported ? 0 : this.messageService().scheduledNotificationsSize();
    }

    /**
     * Creates and configures MessageService lazily when none exists yet, then keeps it in the
     * static field for later calls.
     */
    public MessageService messageService ()
    {
		if(MessageService.getInstance() == null)
		{
			messageService = new MessageService();
			messageService.configure();
		}
		if(this.messageService == null)
			this.messageService = MessageService.getInstance();
		
		return this.messageService;
    }

    public void s3eNotificationsCreate (final String title, final String message, final String data, final long timeStamp, final int badgeNo, final String bigPictureFile)
    {
        // Work is posted to the UI thread, so this returns before the notification is scheduled
        // and any early return there is not seen by the caller.
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            public void run() {
                s3eNotificationsCreateOnOSThread(title, message, data, timeStamp, badgeNo, bigPictureFile);
            }
        });
    }

    public void s3eNotificationsCreateOnOSThread (String title, String message, String data, long timeStamp, int badgeNo, String bigPictureFile)
	{
		Log.d(TAG, "s3eNotificationsCreate() start");

		// Devices whose manufacturer string matches are skipped entirely; nothing is scheduled or
		// stored.
		if (Build.MANUFACTURER.equals("Amazon")) {
			Log.d(TAG, "push notifications disabled on amazon devices, ignoring local notification");
			return;
		} else if (isUnsupported) {
			Log.d(TAG, "unsupported version of android: " + Build.VERSION.SDK_INT + " (min. required: " + Build.VERSION_CODES.LOLLIPOP + ")");
			return;
		}
		
		int        notificId;
		Long       timeInMillis;

		if (message == null || timeStamp <= 0 || title == null)
		{
			Log.d(TAG, "cannot set local notification, not enough params");
			return;
		}

		// timeStamp is in seconds since the epoch, timeInMillis in milliseconds. A timeStamp of
		// 1700000000 becomes 1700000000000.
		timeInMillis = timeStamp * 1000;
		// Delay in milliseconds until the fire time; with the clock at 1699999999000 and timeStamp
		// 1700000000 it is 1000, while a past time gives a negative value and the request is
		// dropped.
		Long notificationTimeout = timeInMillis - System.currentTimeMillis();

		if (notificationTimeout < 0)
		{
			Log.d(TAG, "firedate older than current time");
			return;
		}

		// The id is the timestamp modulo 10^9, so 1700000000 gives 700000000; two notifications
		// for the same second get the same id.
		notificId = (int) (timeStamp % 1000000000);

		Log.i(TAG, "create notification! time: " + System.currentTimeMillis() + " timeout: " + notificationTimeout);

        NotificationData notificationData = new NotificationData();
        notificationData.title = title;
        notificationData.message = message;
        notificationData.data = data;
        // firedate receives the relative delay, not the absolute time.
        notificationData.firedate = notificationTimeout;
        notificationData.notificationId = notificId;
        notificationData.bigPictureFile = bigPictureFile;
		this.messageService().createNotification(notificationData);

        Log.d(TAG, "s3eNotificationsCreate() eventData: " + data);

        {
            ScheduledTask newTask = new ScheduledTask();
            newTask.message = message;
            newTask.title = title;
            newTask.timeStamp = timeStamp;
            newTask.notificID = notificId;
            newTask.bigPicture = bigPictureFile;
            // Only message, title, time, id and picture file are stored; data and badgeNo are not
            // kept in the task list.
            scheduledTasks.add(newTask);

            saveScheduledTasks();
        }
    }

    /**
     * Returns 0 only when at least one task matched both title and message; a clear-all or a miss
     * returns 1.
     */
    public int s3eNotificationsErase (String notificationTitle, String notificationMessage)
    {
		Context appContext = LoaderAPI.getActivity().getApplicationContext();
		NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (appContext == null || notificationManager == null) {
			Log.d(TAG, "ERROR: appContext == null || notificationManager == null");
			return 1;
		}

		Log.d(TAG, "s3eNotificationsErase start scheduledTasks = " + scheduledTasks.size());

        if (notificationTitle == null || isUnsupported)
        {
			if (isUnsupported) {
				Log.d(TAG, "unsupported version of system, so clear all tasks and all notifications");
			} else {
				Log.d(TAG, "notificationTitle == null, so clear all tasks and all notifications");
			}

            if (scheduledTasks.size() > 0)
            {
				if (!isUnsupported) {
					messageService().cancelAllNotifications();
				}

                // The list is emptied even on unsupported systems; MessageService is asked to
                // cancel only when supported and the list was non-empty, while the system
                // notification manager cancels in all cases.
                while (scheduledTasks.size() > 0)
                {
					Log.d(TAG, "removing tasks! left: " + scheduledTasks.size());
                    scheduledTasks.remove(0);
                }
                saveScheduledTasks();
            }
            notificationManager.cancelAll();
            saveScheduledTasks();

			return 1;
		}

        boolean notificationFound = false;

        // After a removal the index steps back so the element shifted into that slot is checked
        // too, so every task with the same title and message is cancelled.
        for (int index = 0; index < scheduledTasks.size(); index++)
        {
            if (scheduledTasks.get(index).title.equals(notificationTitle) && scheduledTasks.get(index).message.equals(notificationMessage))
            {
                Log.d(TAG, "cancel task! title: " + scheduledTasks.get(index).title + " message: " + scheduledTasks.get(index).message);
				messageService().cancelNotification(scheduledTasks.get(index).notificID);

                scheduledTasks.remove(index);

                notificationFound = true;
                index--;
            }
        }

        saveScheduledTasks();
        if (!notificationFound)
		{
			Log.d(TAG, "error! task with title:" + notificationTitle + " and message: "+ notificationMessage+" not found");
            // With no match, picture files keyed by the hash of the message are still handed to
            // the remover.
            messageService().bigPictureFilesRemover(MessageService.hashCode(notificationMessage));
			return 1;
		}
        else
        {
            saveScheduledTasks();
            return 0;
        }
	}
	
	/**
	 * The badge number is ignored; the call only logs.
	 */
	public void s3eNotificationsSetAppBadge (short badgeNumber)
	{
		Log.d(TAG, "s3eNotificationsSetAppBadge start");
		return;
	}
	
	public void s3eNotificationsTerminate ()
	{
		saveScheduledTasks();
		return;
	}
	
	/**
	 * File layout: int version, int count, then per task message, title (UTF), timestamp (long),
	 * id (int) and picture file (UTF). A missing or empty file or another version leaves the list
	 * empty; an I/O error partway keeps the tasks read so far.
	 */
	private void readScheduledTasks()
	{
		Log.d(TAG, "readScheduledTasks start");
		int  tasksSize;
		scheduledTasks = new ArrayList<ScheduledTask>();

		try
		{
			DataInputStream dinput = new DataInputStream(new FileInputStream(serializedSchaduledTasksPath));
			try
			{	
				// An empty file leaves the list empty.
				if (dinput.available() == 0)
				{
					dinput.close();
					return;
				}

				int fileVer = dinput.readInt();	
				if (fileVer != CurFileVer)
				{
					dinput.close();
					return;
				}
				
				tasksSize = dinput.readInt();
				
				for (int i = 0; i < tasksSize; i++)
				{
					ScheduledTask curScheduledTask = new ScheduledTask();
					curScheduledTask.message = dinput.readUTF();
					curScheduledTask.title = dinput.readUTF();
					curScheduledTask.timeStamp = dinput.readLong();
					curScheduledTask.notificID = dinput.readInt();
					curScheduledTask.bigPicture = dinput.readUTF();
					
					this.scheduledTasks.add(curScheduledTask);
				}
							
				dinput.close();
			}
			catch (IOException ioe)
			{
				Log.d(TAG, "readScheduledTasks IOException " + ioe.getMessage());
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "readScheduledTasks FileNotFoundException " + serializedSchaduledTasksPath.getPath());
		}
		Log.d(TAG, "readScheduledTasks read from file count = " + scheduledTasks.size());
	}
	
	/**
	 * Overwrites the file with the layout readScheduledTasks expects; the field order in both
	 * loops must stay identical.
	 */
	private void saveScheduledTasks()
	{
		Log.d(TAG, "saveScheduledTasks " + scheduledTasks.size());
		ScheduledTask curScheduledTask; 
		try
		{
			DataOutputStream doutput = new DataOutputStream(new FileOutputStream(serializedSchaduledTasksPath));

			try
			{
				doutput.writeInt(CurFileVer);

				doutput.writeInt(scheduledTasks.size());

				for (int i = 0; i < scheduledTasks.size(); i++)
				{
					curScheduledTask = this.scheduledTasks.get(i);
					doutput.writeUTF(curScheduledTask.message);
					doutput.writeUTF(curScheduledTask.title);
					doutput.writeLong(curScheduledTask.timeStamp);
					doutput.writeInt(curScheduledTask.notificID);
					doutput.writeUTF(curScheduledTask.bigPicture);
				}
				doutput.close();
			}
			catch (IOException ioe)
			{
				Log.d(TAG, "saveScheduledTasks IOException " + ioe.getMessage());
				try { doutput.close(); } catch (IOException e) {}
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "saveScheduledTasks FileNotFoundException " + serializedSchaduledTasksPath.getPath());
		}	
		Log.d(TAG, "saveScheduledTasks count = " + scheduledTasks.size());
	}

	/**
	 * Fire times are in seconds and scaled to milliseconds before comparing with the clock;
	 * stepping the index back after a removal keeps the next task from being skipped.
	 */
	private void clearOldScheduledTasks()
	{
		long curTime = Calendar.getInstance().getTimeInMillis();
		ScheduledTask curTask;
		int clearedTasks = 0;
		for (int i = 0; i < scheduledTasks.size(); i++)			
		{
			curTask = scheduledTasks.get(i);
			if (curTask.timeStamp*1000L < curTime)
			{
				scheduledTasks.remove(i);
				clearedTasks++;
				i--;
			}
		}
		if (clearedTasks > 0)
		{
			Log.d(TAG, "clearOldScheduledTasks count = " + clearedTasks);
		}
	}

	/**
	 * Implemented on the native side; receives the data string of the notification that launched
	 * the app.
	 */
	public native void s3eNotificationsAppWasLaunchedWithCallback(String eventData);

	private boolean s3eAppStartedWithNotification()
	{
		if (launchType == S3E_NOTIFICATIONS_LAUNCH_NONE)
		{
			Log.d(TAG, "app was launched without notification!");
			return false;
		}
		else
		{
			Log.d(TAG, "app was launched by notification!");
			return true;
		}
	}

	/**
	 * Record for one scheduled notification; its fields are what the task file stores.
	 */
	private class ScheduledTask {

		public String bigPicture;
		public String message;
		public String title;
		
        public long timeStamp;
		public int notificID;
	}
}
