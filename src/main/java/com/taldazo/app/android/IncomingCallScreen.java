/*
 * Bridges JS call handling to Android incoming-call notifications on API 26 and later. JS calls
 * createNotification, updateNotification and cancelNotification with a call UUID, and each UUID
 * maps to one IncomingCallScreenNotification kept in a map until it is cancelled. Accept or
 * decline presses, from the notification or from the full-screen activity, arrive as one
 * app-internal broadcast. That broadcast cancels the call's notification and emits the choice to
 * JS. A persisted silent flag picks which of two channels new notifications use, and two further
 * methods only broadcast lock-screen enable or disable requests within the app.
 */
package com.taldazo.app.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * React Native module that keeps one notification per call UUID. It reports accept and decline to
 * JS as "incomingCallScreenAction" events.
 */
public class IncomingCallScreen extends ReactContextBaseJavaModule {
    public static final String ACTION_ENABLE_LOCK_SCREEN = "com.taldazo.app.android.incomingcallscreen.enablelockscreen";
    public static final String ACTION_DISABLE_LOCK_SCREEN = "com.taldazo.app.android.incomingcallscreen.disablelockscreen";
    /**
     * The version name is part of each channel ID, so every app version creates its own pair of
     * channels rather than reusing the ones an earlier version made.
     */
    private static final String NOTIFICATION_CHANNEL_ID_SILENT = "com.taldazo.app.android.incomingcallscreen.silent"+BuildConfig.VERSION_NAME;
    private static final String NOTIFICATION_CHANNEL_ID_DEFAULT = "com.taldazo.app.android.incomingcallscreen.default"+BuildConfig.VERSION_NAME;
    private static final String TAG = "IncomingCallScreen";

    private Context applicationContext;
    /**
     * Set only inside setupChannel, so below API 26 it stays null.
     */
    private NotificationManager notificationManager;
    /**
     * Keyed by call UUID. Entries are added in createNotification and removed only in
     * cancelNotification. Those methods are synchronized: JS calls them on its own thread and the
     * accept/decline receiver on the main thread.
     */
    private HashMap<String, IncomingCallScreenNotification> incomingCallScreenNotifications =
            new HashMap<String, IncomingCallScreenNotification>();
    private NotificationChannel notificationChannelDefault;
    private NotificationChannel notificationChannelSilent;
    private SharedPreferences sharedPreferences;
    /**
     * Read from preferences in the constructor and changed by setSilentRingtone. Only
     * notifications created afterwards pick their channel from it.
     */
    private boolean isRingtoneSilent;

    @Override
    public String getName() {
        return TAG;
    }

    IncomingCallScreen(ReactApplicationContext reactContext) {

        super(reactContext);
        Log.i(TAG, "Create");

        applicationContext = reactContext.getApplicationContext();
        this.sharedPreferences = applicationContext.getSharedPreferences("IncomingCallPrefs", Context.MODE_PRIVATE);
        // Defaults to ringing when nothing has been stored yet.
        isRingtoneSilent = this.sharedPreferences.getBoolean("isRingtoneSilent", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered once per module, so each accept/decline broadcast is handled once.
            IntentFilter filter = new IntentFilter(IncomingCallScreenNotification.ACTION_ACCEPT_DECLINE);
            ContextCompat.registerReceiver(applicationContext, acceptDeclineBroadcastReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            notificationChannelDefault = setupChannel(false);
            notificationChannelSilent = setupChannel(true);
        }
    }

    /**
     * Creates the silent or ringing channel. Both use high importance so the notification can
     * interrupt and use its full-screen intent.
     */
    private NotificationChannel setupChannel(boolean silentChannel) {
        String openText = applicationContext.getString(R.string.incoming_call_title);

        String channelId = silentChannel ? NOTIFICATION_CHANNEL_ID_SILENT : NOTIFICATION_CHANNEL_ID_DEFAULT;
        NotificationChannel notificationChannel
                = new NotificationChannel(channelId, openText, NotificationManager.IMPORTANCE_HIGH);
        // The silent channel has no sound and no vibration. The ringing channel vibrates with a
        // pattern of 0 ms wait, 500 ms on and 2000 ms off, and plays the default ringtone under
        // ringtone usage.
        if (silentChannel) {
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
        }
        else {
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0, 500, 2000});
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            notificationChannel.setSound(sound, audioAttributes);
        }
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // This is where notificationManager gets assigned. Calling createNotificationChannel with
        // an existing ID keeps that channel's sound and vibration, so repeated module creations do
        // not reset them.
        notificationManager = applicationContext.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannel;
    }

    @ReactMethod
    public void setSilentRingtone(boolean silent) {
        if (silent)
            Log.i(TAG, "Set ringtone to silent");
        else
            Log.i(TAG, "Set ringtone to not silent default tone");

        isRingtoneSilent = silent;

        SharedPreferences.Editor sharedPreferencesEditor = this.sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("isRingtoneSilent", isRingtoneSilent);
        // commit writes synchronously, so the value is stored before the JS call returns and the
        // next module creation reads it.
        sharedPreferencesEditor.commit();
    }

    @ReactMethod
    public synchronized void createNotification(String number, String name, String uuid, boolean endAndAccept) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.e(TAG, "Cannot createNotification on versions of Android lower than 8.0");
            return;
        }

        Log.i(TAG, "Show incoming call screen for " + number + ", " + uuid + ", " + name);

        // A second request for the same UUID is ignored, which keeps one notification per call.
        if (incomingCallScreenNotifications.get(uuid) != null) {
            Log.e(TAG, "Notification already exists for call " + uuid);
            return;
        }

        // The channel is chosen here once; a later setSilentRingtone does not move an existing
        // call's notification.
        String channelId = isRingtoneSilent ? NOTIFICATION_CHANNEL_ID_SILENT : NOTIFICATION_CHANNEL_ID_DEFAULT;

        IncomingCallScreenNotification notification = new IncomingCallScreenNotification(
                applicationContext, notificationManager, channelId, uuid, number, name, endAndAccept);
        incomingCallScreenNotifications.put(uuid, notification);
        notification.showNotification();
    }

    @ReactMethod
    public synchronized void updateNotification(String number, String name, String uuid) {
        // findNotification logs unknown UUIDs, and any call below API 26, and this method
        // otherwise ignores them.
        IncomingCallScreenNotification n = findNotification(uuid);
        if (n != null) {
            Log.i(TAG, "Update notification " + number + ", " + uuid + ", " + name);
            n.updateNotification(number, name);
        }
    }

    @ReactMethod
    public synchronized void cancelNotification(String uuid) {
        IncomingCallScreenNotification n = findNotification(uuid);
        if (n != null) {
            Log.i(TAG, "Cancel incoming call screen notification for " + uuid);
            // This cancels the notification, drops its pending updates and tells the activity to
            // finish. Removing the map entry afterwards means each instance is cancelled once and
            // the UUID can be created again.
            n.cancelNotification();
            incomingCallScreenNotifications.remove(uuid);
        }
        else {
            // If the notification cannot be found and no notifications are tracked,
            // cancel all notifications (there is no notificationManager below API 26)
            if (incomingCallScreenNotifications.isEmpty() && notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }

    @ReactMethod
    public void enableLockScreen() {
        // Sends an app-internal broadcast and does nothing else; the effect depends on whichever
        // receiver handles ACTION_ENABLE_LOCK_SCREEN.
        Intent i = new Intent(ACTION_ENABLE_LOCK_SCREEN);
        i.setPackage(applicationContext.getPackageName());
        applicationContext.sendBroadcast(i);
    }

    @ReactMethod
    public void disableLockScreen() {
        Intent i = new Intent(ACTION_DISABLE_LOCK_SCREEN);
        i.setPackage(applicationContext.getPackageName());
        applicationContext.sendBroadcast(i);
    }

    /**
     * Returns null below API 26, where createNotification adds nothing, and for any UUID not in
     * the map.
     */
    private IncomingCallScreenNotification findNotification(String uuid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.e(TAG, "Not supported on versions of Android lower than 8.0");
            return null;
        }
        IncomingCallScreenNotification notification = incomingCallScreenNotifications.get(uuid);
        if (notification == null) {
            Log.i(TAG, "Notification was not found for UUID " + uuid);
            return null;
        }
        else {
            return notification;
        }
    }

    private final BroadcastReceiver acceptDeclineBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (IncomingCallScreenNotification.ACTION_ACCEPT_DECLINE.equals(action)) {
                // A missing callAccepted extra counts as a decline.
                boolean accept = intent.getBooleanExtra("callAccepted", false);
                String uuid = intent.getStringExtra("callUUID");
                if (accept) {
                    Log.i(TAG, "Accept button pressed for call " + uuid);
                    // On accept, a one-shot Timer waits 1000 ms and then broadcasts the
                    // disable-lock-screen request. Cancelling the timer inside its own task ends
                    // the Timer's background thread.
                    final Timer timer = new Timer();
                    timer.schedule( new TimerTask() {
                        public void run() {
                            disableLockScreen();
                            timer.cancel();
                        }
                    }, 1000);

                }
                else {
                    Log.i(TAG, "Decline button pressed for call " + uuid);
                }
                // Runs for accept and decline alike, before JS hears about the press. For an
                // unknown UUID with no tracked calls, it cancels every notification of the app.
                cancelNotification(uuid);

                // JS is told of the press even when no notification was found for the UUID.
                sendActionEvent(uuid, accept);
            }
        }
    };

    /**
     * The payload looks like {callUUID: the call's UUID, callAccepted: true} and is emitted under
     * the name incomingCallScreenAction.
     */
    private void sendActionEvent(String uuid, boolean accept) {
        WritableMap params = Arguments.createMap();
        params.putString("callUUID", uuid);
        params.putBoolean("callAccepted", accept);

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("incomingCallScreenAction", params);
    }
}
