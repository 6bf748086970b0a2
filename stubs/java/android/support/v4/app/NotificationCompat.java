// Stand-in for the support library's NotificationCompat (not served): the Builder and BigPictureStyle
// calls that the notifications extension makes, handed on to the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId) {
            // Unlike the support library's Builder, which picks a constructor to suit the API
            // level, this stub always uses the two-argument framework constructor, which exists
            // only from API 26.
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setTicker(CharSequence ticker) { mBuilder.setTicker(ticker); return this; }

        public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }

        public Builder setSound(Uri sound) { mBuilder.setSound(sound); return this; }

        public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }

        public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }

        public Builder setPriority(int priority) { mBuilder.setPriority(priority); return this; }

        public Builder setStyle(BigPictureStyle style) { mBuilder.setStyle(style.mStyle); return this; }

        public Builder setAutoCancel(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }

        public Notification build() { return mBuilder.build(); }
    }

    public static class BigPictureStyle {
        private final Notification.BigPictureStyle mStyle = new Notification.BigPictureStyle();

        public BigPictureStyle bigPicture(Bitmap picture) { mStyle.bigPicture(picture); return this; }

        public BigPictureStyle setSummaryText(CharSequence text) { mStyle.setSummaryText(text); return this; }
    }
}
