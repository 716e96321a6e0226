/*
 * Runs one incoming call end to end, with JavaScriptBridge standing in for the React Native app
 * and printing what each stage shows. The module posts the notification, the activity is started
 * from that notification's full-screen intent as the system would start it, and a click on accept
 * makes the module send an event that the bridge records.
 */
package com.taldazo.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, not a test: plays the React Native app and its JavaScript bridge, which cannot run
 * here, through one incoming call. Run it with: mvn -q test -Dtest=IncomingCallExample
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallExample {
    @Test
    public void incomingCall() {
        Application application = RuntimeEnvironment.getApplication();
        // The bridge holds a static Mockito mock of Arguments, which must be closed before another
        // one can be opened on this thread; try-with-resources closes it even if a step throws.
        try (JavaScriptBridge bridge = new JavaScriptBridge(application)) {
            IncomingCallScreen module = bridge.createModule();

            // JavaScript: IncomingCallScreen.createNotification(encodeURIComponent('+447700900123'), 'Alice', uuid, false)
            module.createNotification("%2B447700900123", "Alice", "5f0c7a2e-call-1", false);
            // Index 0 is safe here because this is the only notification posted in the run.
            Notification notification = application.getSystemService(NotificationManager.class)
                    .getActiveNotifications()[0].getNotification();
            System.out.println("Notification: title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\", sub-text \"" + notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + "\", actions \"" + notification.actions[0].title + "\" and \"" + notification.actions[1].title + "\"");

            // getSavedIntent recovers the intent wrapped in the PendingIntent, so the screen
            // receives exactly the extras the module put into the notification.
            IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                    shadowOf(notification.fullScreenIntent).getSavedIntent()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: \"" + IncomingCallActivityTest.text(screen, R.id.contentText)
                    + "\" over \"" + IncomingCallActivityTest.text(screen, R.id.subText) + "\"");

            // The click sends a broadcast that only reaches the module's receiver after the looper
            // is idled, and only then is the event in bridge.events.
            screen.findViewById(R.id.accept_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("JavaScript receives: " + bridge.events);
        }
    }
}
