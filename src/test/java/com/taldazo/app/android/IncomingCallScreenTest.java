/*
 * Robolectric tests of the IncomingCallScreen module, reached through JavaScriptBridge the same
 * way React Native reaches it through the package. JUnit makes a new instance for each test, so
 * each test gets its own bridge and module, and the bridge is closed afterwards to release its
 * static mock. Tests post notifications through the module and find them again by the tag
 * "com.taldazo." plus the callUUID. They open the screen from a notification's full-screen intent
 * and drive the paused main looper with idle or idleFor, so that broadcasts and delayed work run
 * at known points.
 */
package com.taldazo.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallScreenTest {
    /**
     * The expected channel ids end with the app's version name, so the module must create its
     * channels under these versioned ids.
     */
    private static final String RINGING_CHANNEL = "com.taldazo.app.android.incomingcallscreen.default" + BuildConfig.VERSION_NAME;
    private static final String SILENT_CHANNEL = "com.taldazo.app.android.incomingcallscreen.silent" + BuildConfig.VERSION_NAME;

    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
    private final JavaScriptBridge bridge = new JavaScriptBridge(application);
    /**
     * Creating the module is what registers the receiver and the two channels that the first test
     * checks.
     */
    private final IncomingCallScreen module = bridge.createModule();

    @After
    public void closeBridge() {
        // Releases the static mock of Arguments; if it stayed open, the next test's bridge could
        // not mock Arguments again on this thread.
        bridge.close();
    }

    @Test
    public void packageGivesTheModuleWithBothChannelsAndOneReceiver() {
        // Exactly one receiver for accept and decline must exist after the module is created.
        assertEquals(1, shadowOf(application).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(IncomingCallScreenNotification.ACTION_ACCEPT_DECLINE)).count());
        NotificationChannel ringing = notificationManager.getNotificationChannel(RINGING_CHANNEL);
        // The ringing channel uses the default ringtone and vibrates, while the silent channel has
        // neither.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringing.getSound());
        assertTrue(ringing.shouldVibrate());
        NotificationChannel silent = notificationManager.getNotificationChannel(SILENT_CHANNEL);
        assertNull(silent.getSound());
        assertFalse(silent.shouldVibrate());

        IncomingCallScreenPackage reactPackage = new IncomingCallScreenPackage();
        assertEquals(1, reactPackage.createNativeModules(bridge.reactContext).size());
        assertTrue(reactPackage.createViewManagers(bridge.reactContext).isEmpty());
        assertEquals("IncomingCallScreen", module.getName());
    }

    @Test
    public void silentSettingIsStoredAndHoldsForModulesCreatedLater() {
        // The setting is written to the SharedPreferences file "IncomingCallPrefs" under the key
        // "isRingtoneSilent". The module created at 234 reads it, so it starts silent without
        // being told again.
        module.setSilentRingtone(true);
        assertTrue(application.getSharedPreferences("IncomingCallPrefs", Context.MODE_PRIVATE)
                .getBoolean("isRingtoneSilent", false));
        module.createNotification("1", "", "a", false);
        assertEquals(SILENT_CHANNEL, posted("a").getNotification().getChannelId());

        IncomingCallScreen later = bridge.createModule();
        later.createNotification("2", "", "b", false);
        assertEquals(SILENT_CHANNEL, posted("b").getNotification().getChannelId());
        // Turning silence off sends the next call, "c", back to the ringing channel.
        later.setSilentRingtone(false);
        later.createNotification("3", "", "c", false);
        assertEquals(RINGING_CHANNEL, posted("c").getNotification().getChannelId());
    }

    @Test
    public void createNotificationPostsTheCall() {
        // The URL-encoded number "%2B4420" must appear decoded as "+4420". The title stays
        // "Incoming call", the name goes in the text and the number in the sub-text.
        module.createNotification("%2B4420", "Alice", "a", false);
        Notification notification = posted("a").getNotification();
        assertEquals("Incoming call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("+4420", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Masking with both flags checks that ongoing and insistent are set and ignores any other
        // flags.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT,
                notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT));
        assertEquals("Accept", notification.actions[0].title.toString());
        // Each action label carries a ForegroundColorSpan in the accept or decline colour.
        assertEquals(application.getColor(R.color.accept_color), colour(notification.actions[0].title));
        assertEquals("Decline", notification.actions[1].title.toString());
        assertEquals(application.getColor(R.color.decline_color), colour(notification.actions[1].title));
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("+4420", screen.getStringExtra("phoneNumber"));
        assertEquals("a", screen.getStringExtra("callUUID"));

        // With an empty name the number fills the text line and no sub-text is set.
        module.createNotification("%2B4421", "", "b", false);
        Notification numberOnly = posted("b").getNotification();
        assertEquals("+4421", numberOnly.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(numberOnly.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void secondCreateForATrackedCallIsIgnoredAndEndAndAcceptNamesTheAction() {
        // The second create reuses callUUID "a" and is dropped: one notification remains, with the
        // first call's name. The first call's endAndAccept=true labels its accept action "End and
        // accept".
        module.createNotification("1", "Alice", "a", true);
        module.createNotification("2", "Bob", "a", false);
        assertEquals(1, notificationManager.getActiveNotifications().length);
        Notification notification = posted("a").getNotification();
        assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("End and accept", notification.actions[0].title.toString());
    }

    @Test
    public void updateRepostsUnderTheNextIdAfterTheDelay() {
        module.createNotification("1", "Alice", "a", false);
        int id = posted("a").getId();
        // An update does not repost at once, so the id is unchanged. Only after 1500 ms is the
        // notification posted again, under id + 1, and it replaces the old one, leaving one
        // active.
        module.updateNotification("%2B2", "Bob", "a");
        assertEquals(id, posted("a").getId());

        idleFor(1500);
        StatusBarNotification reposted = posted("a");
        assertEquals(1, notificationManager.getActiveNotifications().length);
        assertEquals(id + 1, reposted.getId());
        assertEquals("Bob", reposted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("+2", reposted.getNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // Cancelling within the delay must also stop the pending repost: after 1500 ms nothing is
        // active.
        module.updateNotification("3", "Carol", "a");
        module.cancelNotification("a");
        idleFor(1500);
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    @Test
    public void updateWhileTheScreenShowsReachesTheScreenAndRepostsNothing() {
        module.createNotification("1", "Alice", "a", false);
        IncomingCallActivity screen = openScreen("a");
        int id = posted("a").getId();
        // While the screen for "a" is open, the delayed update goes to the screen's text instead,
        // and the notification keeps its id, so nothing is reposted.
        module.updateNotification("%2B2", "Bob", "a");

        idleFor(1500);
        assertEquals("Bob", IncomingCallActivityTest.text(screen, R.id.contentText));
        assertEquals("+2", IncomingCallActivityTest.text(screen, R.id.subText));
        assertEquals(id, posted("a").getId());
    }

    @Test
    public void cancelRemovesTheNotificationAndClosesTheScreen() {
        module.createNotification("1", "Alice", "a", false);
        IncomingCallActivity screen = openScreen("a");
        // Idling delivers the cancel broadcast to the screen, which must finish; the notification
        // itself is gone.
        module.cancelNotification("a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelOfAnUnknownCallCancelsAllOnlyWhileNothingIsTracked() {
        // A notification posted outside the module, with no tag, under id 1. A cancel for an
        // unknown callUUID leaves both notifications while "a" is tracked. Once "a" is cancelled
        // and nothing is tracked, the same cancel removes all of them, the outside one included:
        // 2, then 1, then 0.
        notificationManager.notify(1, new Notification.Builder(application, RINGING_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher).build());
        module.createNotification("1", "Alice", "a", false);
        module.cancelNotification("unknown");
        assertEquals(2, notificationManager.getActiveNotifications().length);
        module.cancelNotification("a");
        assertEquals(1, notificationManager.getActiveNotifications().length);
        module.cancelNotification("unknown");
        assertEquals(0, notificationManager.getActiveNotifications().length);

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 to run the unknown-call cancel on an older API level, and it is
        // restored in finally so later tests see the real value. Nothing is asserted: the call
        // only has to complete without throwing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            bridge.createModule().cancelNotification("unknown");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void twoCallsKeepTheirOwnActionsAndScreen() throws Exception {
        module.createNotification("1", "Alice", "a", false);
        module.createNotification("2", "Bob", "b", false);
        Notification first = posted("a").getNotification();
        // Both the full-screen intent and each action's PendingIntent carry their own call's uuid,
        // so declining "a" reports only "a".
        assertEquals("a", shadowOf(first.fullScreenIntent).getSavedIntent().getStringExtra("callUUID"));
        assertEquals("a", shadowOf(first.actions[0].actionIntent).getSavedIntent().getStringExtra("callUUID"));
        first.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("incomingCallScreenAction {callAccepted=false, callUUID=a}"), bridge.events);
        // Only "a"'s notification goes; posted("b") throws if "b"'s was removed too.
        assertEquals(1, notificationManager.getActiveNotifications().length);
        posted("b");
    }

    @Test
    public void answerOrDeclineTellsJavaScriptOnceAndClosesTheCall() throws Exception {
        module.createNotification("1", "Alice", "a", false);
        IncomingCallActivity acceptedScreen = openScreen("a");
        // Firing the accept PendingIntent must report to JavaScript once, remove the notification
        // and finish the open screen.
        posted("a").getNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("incomingCallScreenAction {callAccepted=true, callUUID=a}"), bridge.events);
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(acceptedScreen.isFinishing());
        // The lock-screen broadcast is not sent along with the accept. The loop waits up to 50 ×
        // 100 ms, about 5 s of real time, for it to appear.
        assertFalse(sent(IncomingCallScreen.ACTION_DISABLE_LOCK_SCREEN));
        for (int i = 0; i < 50 && !sent(IncomingCallScreen.ACTION_DISABLE_LOCK_SCREEN); i++) {
            Thread.sleep(100);
        }
        assertTrue(sent(IncomingCallScreen.ACTION_DISABLE_LOCK_SCREEN));

        module.createNotification("2", "Bob", "b", false);
        IncomingCallActivity declinedScreen = openScreen("b");
        // Declining from the screen's button adds a second event after the first, so the events
        // list holds both calls in order.
        declinedScreen.findViewById(R.id.decline_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("incomingCallScreenAction {callAccepted=true, callUUID=a}",
                "incomingCallScreenAction {callAccepted=false, callUUID=b}"), bridge.events);
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(declinedScreen.isFinishing());
    }

    @Test
    public void lockScreenBroadcastsGoToThisPackage() {
        module.enableLockScreen();
        module.disableLockScreen();
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // The two broadcasts are recorded in call order, and each is restricted to the app's own
        // package.
        assertEquals(IncomingCallScreen.ACTION_ENABLE_LOCK_SCREEN, broadcasts.get(0).getAction());
        assertEquals(IncomingCallScreen.ACTION_DISABLE_LOCK_SCREEN, broadcasts.get(1).getAction());
        assertEquals(application.getPackageName(), broadcasts.get(0).getPackage());
        assertEquals(application.getPackageName(), broadcasts.get(1).getPackage());
    }

    private StatusBarNotification posted(String uuid) {
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (("com.taldazo." + uuid).equals(notification.getTag())) {
                return notification;
            }
        }
        // An AssertionError fails the test, so callers also use this method to prove a
        // notification still exists.
        throw new AssertionError("no notification for " + uuid);
    }

    private IncomingCallActivity openScreen(String uuid) {
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(posted(uuid).getNotification().fullScreenIntent).getSavedIntent()).setup().get();
        // Idling runs work that the activity queued while starting, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private boolean sent(String action) {
        // Searches every broadcast recorded so far, so an action sent at any earlier point counts.
        return shadowOf(application).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private static void idleFor(long millis) {
        // idleFor moves the paused looper's clock forward and runs the delayed messages due within
        // that span; this is how the 1500 ms update delay is passed without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int colour(CharSequence label) {
        // Reads the first ForegroundColorSpan over the whole label; the cast fails if the label is
        // not Spanned.
        return ((Spanned) label).getSpans(0, label.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
