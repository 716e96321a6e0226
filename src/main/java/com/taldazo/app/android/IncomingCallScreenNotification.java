/*
 * Owns the notification for one incoming call. The constructor builds it once, with accept and
 * decline actions and a full-screen intent that opens IncomingCallActivity; later methods post,
 * update and cancel it. Accept and decline are PendingIntent broadcasts of ACTION_ACCEPT_DECLINE,
 * which IncomingCallScreen receives. When the activity comes up it broadcasts ACTION_FULL_SCREEN,
 * and from then on this object forwards caller text to the activity instead of reposting the
 * notification. Call showNotification before updateNotification, since the update delay is
 * measured from it, and call cancelNotification once at the end, because it unregisters the
 * receiver.
 */
package com.taldazo.app.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class IncomingCallScreenNotification {
    public static final String ACTION_ACCEPT_DECLINE = "com.taldazo.app.android.incomingcallscreen.acceptdecline";
    public static final String ACTION_FULL_SCREEN = "com.taldazo.app.android.incomingcallscreen.fullscreen";

    private static final String NOTIFICATION_TAG = "com.taldazo.";
    private static final String TAG = "IncomingCallScreenNotif";
    /**
     * Minimum gap in milliseconds between showNotification and an applied update.
     */
    private static final long UPDATE_TIMEOUT = 1500;

    /**
     * Static and shared by all instances. Each constructor and each repost takes the next value,
     * so the first call gets 100, the next 101, and so on.
     */
    private static int nextNotificationId = 100;

    private int notificationId;
    private final Context applicationContext;
    private final String callUUID;
    private final boolean endAndAccept;
    private String number;
    private String name;
    private final NotificationManager notificationManager;
    private Notification.Builder builder;

    /**
     * Set when the activity reports ACTION_FULL_SCREEN for this call, and never cleared once set.
     */
    private boolean isFullScreenActive = false;
    private long createTime;
    /**
     * Main-thread handler for delayed updates; cancelNotification removes whatever it still holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    IncomingCallScreenNotification(Context applicationContext,
                                   NotificationManager notificationManager, String channelId,
                                   String callUUID, String number, String name, boolean endAndAccept) {
        this.applicationContext = applicationContext;
        this.callUUID = callUUID;
        this.endAndAccept = endAndAccept;
        this.name = name;
        // Uri.decode turns percent escapes back into characters; for example, a number passed as
        // %2B4912345 becomes +4912345.
        this.number = decodeNumberUri(number);
        this.notificationManager = notificationManager;
        // Must run before the PendingIntents below, whose request codes derive from
        // notificationId.
        assignNextNotificationId();

        // Registered per instance with the application context, and unregistered by
        // cancelNotification, so it keeps listening until the call is cancelled.
        IntentFilter filter = new IntentFilter(IncomingCallScreenNotification.ACTION_FULL_SCREEN);
        ContextCompat.registerReceiver(applicationContext, broadcastReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        builder = new Notification.Builder(applicationContext);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_CALL);

        String openText = applicationContext.getString(R.string.incoming_call_title);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(openText);

        Intent acceptIntent = new Intent(IncomingCallScreenNotification.ACTION_ACCEPT_DECLINE);
        acceptIntent.setPackage(applicationContext.getPackageName());
        acceptIntent.putExtra("callAccepted", true);
        acceptIntent.putExtra("callUUID", callUUID);
        // Request codes 2 * notificationId and 2 * notificationId + 1 keep the accept and decline
        // PendingIntents of every call apart. They share an action, and extras do not distinguish
        // PendingIntents, so with one code FLAG_UPDATE_CURRENT would merge them.
        PendingIntent acceptPendingIntent
                = PendingIntent.getBroadcast(applicationContext, 2 * notificationId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Intent declineIntent = new Intent(IncomingCallScreenNotification.ACTION_ACCEPT_DECLINE);
        declineIntent.setPackage(applicationContext.getPackageName());
        declineIntent.putExtra("callAccepted", false);
        declineIntent.putExtra("callUUID", callUUID);
        PendingIntent declinePendingIntent
                = PendingIntent.getBroadcast(applicationContext, 2 * notificationId + 1, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (endAndAccept) {
            builder.addAction(R.drawable.accept_icon_colour, getActionText(
                    R.string.end_and_accept, R.color.accept_color), acceptPendingIntent);
        }
        else {
            builder.addAction(R.drawable.accept_icon_colour, getActionText(
                    R.string.accept, R.color.accept_color), acceptPendingIntent);
        }
        builder.addAction(R.drawable.decline_icon_colour, getActionText(
                R.string.decline, R.color.decline_color), declinePendingIntent);

        builder.setChannelId(channelId);

        setNotificationContent();

        // Used as both the content intent and the full-screen intent, so tapping the notification
        // also opens the screen. Its extras are fixed here, and its request code, the notification
        // ID, keeps them apart from other calls' extras.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // NEW_TASK is required when the application context starts an activity. NO_USER_ACTION
        // marks the launch as not caused by the user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(applicationContext, IncomingCallActivity.class);
        // Uses the decoded number. These extras reflect the caller at construction and are not
        // changed by updateNotification, which reaches an open activity through ACTION_UPDATE
        // instead.
        intent.putExtra("phoneNumber", this.number);
        intent.putExtra("name", name);
        intent.putExtra("callUUID", callUUID);
        intent.putExtra("endAndAccept", endAndAccept);
        PendingIntent fullScreenIntent
                = PendingIntent.getActivity(applicationContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(fullScreenIntent);
        builder.setFullScreenIntent(fullScreenIntent, true);
    }

    private void setNotificationContent() {
        if (this.name == null || this.name.length() <= 0)
            builder.setContentText(this.number);
        else {
            builder.setContentText(this.name);
            builder.setSubText(this.number);
        }
    }

    public void showNotification() {
        // Records the post time that updateNotification measures its delay from.
        createTime = System.currentTimeMillis();
        notificationManager.notify(NOTIFICATION_TAG + callUUID, notificationId, this.buildNotification());
    }

    public void updateNotification(String number, String name) {
        this.name = name;
        this.number = decodeNumberUri(number);
        // The builder changes at once, even though posting waits. Several updates within the delay
        // each schedule a post, and each post reads the latest builder state when it runs.
        setNotificationContent();

        long timeSinceCreateNotification = System.currentTimeMillis() - createTime;
        // Example: an update 400 ms after showing waits 1100 ms. An update 2000 ms after showing
        // gives -500, which Handler treats as zero, so it runs on the next loop.
        long delay = UPDATE_TIMEOUT - timeSinceCreateNotification;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Update notification after rate limiting delay: " + callUUID);
                // While the full screen activity is shown, update the activity instead
                if (isFullScreenActive) {
                    updateFullScreenNotification();
                }
                else {
                    // Cancel the existing notification and post a new one under the next notification ID
                    Log.i(TAG, "Cancel notification for " + callUUID);
                    notificationManager.cancel(NOTIFICATION_TAG + callUUID, notificationId);
                    // The repost takes a fresh ID from the shared counter, so afterwards
                    // notificationId names the new notification and later cancels target it.
                    assignNextNotificationId();
                    Log.i(TAG, "Request new notification for " + callUUID);
                    notificationManager.notify(NOTIFICATION_TAG + callUUID, notificationId, buildNotification());
                }
            }
        }, delay);
    }

    public void cancelNotification() {
        // Throws if called twice, since the receiver is then no longer registered;
        // IncomingCallScreen removes the entry after the first call.
        applicationContext.unregisterReceiver(broadcastReceiver);
        // A pending update would otherwise repost the notification after the call has ended.
        handler.removeCallbacksAndMessages(null);

        notificationManager.cancel(NOTIFICATION_TAG + callUUID, notificationId);

        // Closes IncomingCallActivity if it is showing this call.
        Intent i = new Intent(IncomingCallActivity.ACTION_CANCEL);
        i.setPackage(applicationContext.getPackageName());
        i.putExtra("callUUID", callUUID);
        applicationContext.sendBroadcast(i);
    }

    public Notification buildNotification() {
        Notification notification = builder.build();
        // Added to each built Notification so the sound repeats until the notification is
        // cancelled or the notification shade is opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        return notification;
    }

    private void assignNextNotificationId() {
        notificationId = nextNotificationId++;
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IncomingCallScreenNotification.ACTION_FULL_SCREEN.equals(action)) {
                String uuid = intent.getStringExtra("callUUID");
                // Only the activity for this call switches the instance into full-screen mode and
                // receives the current caller text at once.
                if (uuid.equals(callUUID)) {
                    isFullScreenActive = true;
                    updateFullScreenNotification();
                }
            }
        }
    };

    private void updateFullScreenNotification() {
        Intent i = new Intent(IncomingCallActivity.ACTION_UPDATE);
        i.setPackage(applicationContext.getPackageName());
        i.putExtra("callUUID", callUUID);
        i.putExtra("phoneNumber", this.number);
        i.putExtra("name", name);
        applicationContext.sendBroadcast(i);
    }

    private Spannable getActionText(int stringId, int color) {
        Spannable s = new SpannableString(applicationContext.getText(stringId));
        // The colour span is applied only on API 25 and later; older versions get the plain
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            s.setSpan(new ForegroundColorSpan(applicationContext.getColor(color)), 0, s.length(), 0);
        return s;
    }

    private String decodeNumberUri(String number) {
        return Uri.decode(number);
    }
}
