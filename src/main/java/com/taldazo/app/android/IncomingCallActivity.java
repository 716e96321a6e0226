/*
 * Shows a full-screen incoming-call screen over the lock screen for one call, identified by the
 * callUUID extra of its launch intent. On creation it broadcasts ACTION_FULL_SCREEN so the
 * matching notification knows the screen is up. It then listens for ACTION_CANCEL and
 * ACTION_UPDATE broadcasts carrying the same UUID, to close itself or refresh the caller text. The
 * accept and decline buttons answer by broadcasting ACTION_ACCEPT_DECLINE with the UUID and the
 * choice. A press does not finish the activity; it waits for the cancel broadcast.
 */
package com.taldazo.app.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class IncomingCallActivity extends AppCompatActivity {
    public static final String ACTION_CANCEL = "com.taldazo.app.android.incomingcallactivity.cancel";
    public static final String ACTION_UPDATE = "com.taldazo.app.android.incomingcallactivity.update";
    private static final String TAG = "IncomingCallActivity";

    /**
     * Set once in onCreate from the launch intent. Every broadcast this activity sends or acts on
     * is matched against it.
     */
    private String callUUID;
    private TextView contentTextView;
    private TextView subTextView;
    private Button acceptButton;
    private Button declineButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // API 27 and later use the activity methods. Older versions need the equivalent window
        // flags, which also keep the screen on and dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        String number = intent.getStringExtra("phoneNumber");
        String name = intent.getStringExtra("name");
        callUUID = intent.getStringExtra("callUUID");
        final boolean endAndAccept = intent.getBooleanExtra("endAndAccept", false);

        // Sent before the receiver below is registered. The reply, ACTION_UPDATE, comes from a
        // receiver that runs on the main thread, so it cannot arrive until onCreate has returned
        // and this activity is listening.
        Intent i = new Intent(IncomingCallScreenNotification.ACTION_FULL_SCREEN);
        i.setPackage(getPackageName());
        i.putExtra("callUUID", callUUID);
        sendBroadcast(i);

        setContentView(R.layout.incoming_call_activity);

        IntentFilter filter = new IntentFilter(IncomingCallActivity.ACTION_CANCEL);
        filter.addAction(IncomingCallActivity.ACTION_UPDATE);

        // Not exported, so only broadcasts from this app reach it. It is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        contentTextView = findViewById(R.id.contentText);
        subTextView = findViewById(R.id.subText);

        acceptButton = findViewById(R.id.accept_button);
        declineButton = findViewById(R.id.decline_button);
        // Only the background changes for endAndAccept; the button still sends a plain accept.
        if (endAndAccept) {
            acceptButton.setBackgroundResource(R.drawable.end_and_accept_circle);
        }

        setContent(name, number);
        addButtonPressEffect(acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendIntent(true);
            }
        });
        addButtonPressEffect(declineButton);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendIntent(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * A missing or empty name puts the number on the main line and leaves the sub line as it was.
     * Otherwise the name goes on top and the number below.
     */
    private void setContent(String name, String number) {
        if (name == null || name.length() <= 0) {
            contentTextView.setText(number);
        }
        else {
            contentTextView.setText(name);
            subTextView.setText(number);
        }
    }

    /**
     * The extras match those sent by the notification's own accept and decline actions, so
     * IncomingCallScreen handles both sources the same way.
     */
    private void sendIntent(boolean callAccepted) {
        Intent intent = new Intent(IncomingCallScreenNotification.ACTION_ACCEPT_DECLINE);
        intent.setPackage(getPackageName());
        intent.putExtra("callAccepted", callAccepted);
        intent.putExtra("callUUID", callUUID);
        sendBroadcast(intent);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are ignored unless their callUUID equals this activity's.
            if (ACTION_CANCEL.equals(action)) {
                String uuid = intent.getStringExtra("callUUID");
                if (uuid.equals(callUUID)) {
                    finish();
                }
            }
            if (ACTION_UPDATE.equals(action)) {
                String uuid = intent.getStringExtra("callUUID");
                if (uuid.equals(callUUID)) {
                    String number = intent.getStringExtra("phoneNumber");
                    String name = intent.getStringExtra("name");

                    setContent(name,number);
                }
            }
        }
    };

    /**
     * On press, the background is multiplied by grey to darken it; on release, the filter is
     * cleared. Returning false leaves the event unconsumed, so the click listener still fires.
     */
    private void addButtonPressEffect(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.getBackground().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }
}
