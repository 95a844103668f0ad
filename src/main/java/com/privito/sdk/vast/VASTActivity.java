/*
 * Plays one prepared VASTPlayer's video full screen and forwards what happens to that player's
 * listener. The player is handed over through VASTPlayer's static id registry, and the layout is
 * built in code. Activity pause and resume are passed on to the NativeVastView, whose callbacks
 * become listener calls. The closed flag decides how leaving is reported: if close() ran, the
 * listener gets vastClose; any other teardown of the activity gets vastDismiss.
 */
package com.privito.sdk.vast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privito.sdk.R;
import com.privito.sdk.vast.widget.NativeVastView;

/**
 * Shows a prepared VASTPlayer's video full screen. The close button shows from the start when the
 * player allows it, else once the video has played to the end.
 */
public class VASTActivity extends Activity implements NativeVastView.Listener, View.OnClickListener {

    /**
     * Intent extra key holding the registry id that VASTPlayer.play put into its players map.
     */
    static final String EXTRA_PLAYER_ID = "com.privito.sdk.vast.PLAYER_ID";

    private VASTPlayer player;
    private NativeVastView vastView;
    private TextView closeButton;
    /**
     * Set by close() so that onDestroy does not report vastDismiss after vastClose was already
     * sent.
     */
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // take removes the entry, so each id hands over its player only once; a recreated activity
        // gets null and finishes. Ids start at 1 because nextId is pre-incremented from 0, so the
        // default 0 of a missing extra never matches a player.
        player = VASTPlayer.take(getIntent().getIntExtra(EXTRA_PLAYER_ID, 0));
        // Without a player or a ready model there is nothing to show. All later code relies on
        // player and vastView being set once onCreate gets past this point.
        if (player == null || player.getVastModel() == null) {
            finish();
            return;
        }
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        vastView = new NativeVastView(this);
        vastView.setListener(this);
        root.addView(vastView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        closeButton = new TextView(this);
        closeButton.setId(R.id.amp_vast_close);
        closeButton.setText(R.string.privito_native_close);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(0x99000000);
        // Converts 12 dp to pixels; for example, density 2.0 gives 24 px on each side.
        final int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setOnClickListener(this);
        // When the player does not allow early closing, the button stays hidden until onCompleted
        // or onError shows it.
        closeButton.setVisibility(player.isCloseButtonEnabled() ? View.VISIBLE : View.GONE);
        root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        vastView.setVast(player.getVastModel());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // vastView is still null when onCreate finished early, but the lifecycle calls still
        // arrive.
        if (vastView != null) {
            vastView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (vastView != null) {
            vastView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (vastView != null) {
            vastView.clear();
        }
        // player is null when onCreate found nothing to show. The closed flag keeps user closes
        // reported only as vastClose.
        if (player != null && !closed) {
            player.getListener().vastDismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the close button is hidden, so the video cannot be left before it
        // is allowed.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            close();
        }
    }

    @Override
    public void onClick(View v) {
        close();
    }

    /**
     * Sends vastClose at most once, even if the button and back are both used; finish always runs.
     */
    private void close() {
        if (!closed) {
            closed = true;
            player.getListener().vastClose();
        }
        finish();
    }

    @Override
    public void onStarted() {
        player.getListener().vastShow();
    }

    @Override
    public void onError() {
        player.getListener().vastError(VASTPlayer.ERROR_PLAYBACK);
        // After a playback error the button is shown regardless of the player setting, so the user
        // can leave.
        closeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick() {
        player.getListener().vastClick();
        // The listener hears of the click even when no URL is set. If no app can open the URL, the
        // exception is swallowed and the ad keeps playing.
        final String url = player.getVastModel().clickThroughUrl;
        if (!TextUtils.isEmpty(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignore) {
            }
        }
    }

    @Override
    public void onCompleted() {
        player.getListener().vastComplete();
        closeButton.setVisibility(View.VISIBLE);
    }
}
