package com.lornevo.extensions.s3eNotifications;

public class NotificationData {
    /**
     * Used as the JobScheduler job id.
     */
    public int notificationId;
    /**
     * Delay in milliseconds from scheduling, used as minimum latency.
     */
    public long firedate;
    public String title;
    public String message;
    /**
     * Handed back to native code when this notification is tapped.
     */
    public String data;
    public String bigPictureFile;
}
