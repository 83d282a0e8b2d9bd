/*
 * Gives both packages' service tests a way to register fake media with Robolectric's shadow player
 * and to advance the main looper. The helpers then read back what the service showed in its
 * foreground notification or announced by broadcast. Each read re-inflates the latest foreground
 * notification into a new view. That way, checks made after a click see the newest layout, not a
 * view built before it.
 */
package com.ixlarix.musiclyric.musicstreaming.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests of both app packages share: the tracks "https://tracks.test/song N.mp3" that the
 * shadow player knows, with or without %20, the main looper, and the foreground notification.
 */
public final class PlayerTests {
    /**
     * Length in milliseconds, three minutes, of every registered track; idling this long lets a
     * track reach its end.
     */
    public static final int DURATION = 180000;

    public static String url(int track) {
        return "https://tracks.test/song " + track + ".mp3";
    }

    /**
     * Registers tracks 0 to tracks-1 under both spellings, raw with a space and with %20. Each
     * entry lasts DURATION and has no preparation delay, so whichever form reaches setDataSource
     * prepares at once; for tracks = 3 that makes six entries.
     */
    public static void addMediaInfo(int tracks) {
        for (int i = 0; i < tracks; i++) {
            for (String url : new String[] {url(i), url(i).replace(" ", "%20")}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                        new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
    }

    public static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public static View notificationView(Service service) {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** Clicks a button of the notification as a person would. */
    public static void click(Service service, int id) {
        // Idling for zero time runs whatever work the click posted to the main looper before the
        // caller asserts.
        notificationView(service).findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    public static String shownText(Service service, int id) {
        return ((TextView) notificationView(service).findViewById(id)).getText().toString();
    }

    public static int shownImage(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Walks every broadcast sent so far and overwrites found on each match, so the latest one with
     * this action wins; it returns null when none matched.
     */
    public static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    public static void assertPlaying(MediaPlayer player, String url) {
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
    }
}
