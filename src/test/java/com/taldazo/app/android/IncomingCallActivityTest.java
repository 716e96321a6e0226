/*
 * Robolectric tests of IncomingCallActivity, the screen a call notification opens. open builds and
 * starts the activity from an intent carrying the number, name, callUUID and endAndAccept extras,
 * the same extras the notification's full-screen intent carries. send broadcasts update or cancel
 * intents to the app's own package and drains the main looper so the activity's receivers have run
 * before the assertions. The tests check the lock-screen flag, which text goes where, the decline
 * broadcast, that another callUUID's broadcasts are ignored, and the pressed look of the buttons.
 */
package com.taldazo.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void screenShowsTheCallAndFollowsOnlyItsOwnCall() {
        IncomingCallActivity screen = open("Alice", false);
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertEquals("Alice", text(screen, R.id.contentText));
        assertEquals("+4420", text(screen, R.id.subText));
        // With an empty name the number moves up into the main text line.
        assertEquals("+4420", text(open("", false), R.id.contentText));

        screen.findViewById(R.id.decline_button).performClick();
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // The shadow records broadcasts in send order, so the decline is the last one.
        Intent decline = broadcasts.get(broadcasts.size() - 1);
        assertEquals(IncomingCallScreenNotification.ACTION_ACCEPT_DECLINE, decline.getAction());
        assertFalse(decline.getBooleanExtra("callAccepted", true));
        assertEquals("a", decline.getStringExtra("callUUID"));

        // Update and cancel for call "b" reach a screen that follows "a"; the name must stay
        // unchanged and the screen open, which shows it filters by callUUID.
        send(IncomingCallActivity.ACTION_UPDATE, "b");
        send(IncomingCallActivity.ACTION_CANCEL, "b");
        assertEquals("Alice", text(screen, R.id.contentText));
        assertFalse(screen.isFinishing());
        send(IncomingCallActivity.ACTION_CANCEL, "a");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void endAndAcceptLookAndPressedButtonDarkens() {
        View accept = open("Alice", true).findViewById(R.id.accept_button);
        assertEquals(R.drawable.end_and_accept_circle, shadowOf(accept.getBackground()).getCreatedFromResId());
        View decline = open("Alice", false).findViewById(R.id.decline_button);
        // A touch at (1, 1) lands inside the view; ACTION_DOWN must tint the background with a
        // colour filter and ACTION_UP must clear it.
        decline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(decline.getBackground().getColorFilter());
        decline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(decline.getBackground().getColorFilter());
    }

    private IncomingCallActivity open(String name, boolean endAndAccept) {
        Intent intent = new Intent(application, IncomingCallActivity.class)
                .putExtra("phoneNumber", "+4420")
                .putExtra("name", name)
                .putExtra("callUUID", "a")
                .putExtra("endAndAccept", endAndAccept);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    private void send(String action, String uuid) {
        // Without idling the main looper the queued broadcast would not yet be delivered when the
        // assertions run.
        application.sendBroadcast(new Intent(action).setPackage(application.getPackageName())
                .putExtra("callUUID", uuid).putExtra("name", "Bob").putExtra("phoneNumber", "2"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Package-private and static so the other test classes can read the screen's text fields too.
     */
    static String text(IncomingCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
