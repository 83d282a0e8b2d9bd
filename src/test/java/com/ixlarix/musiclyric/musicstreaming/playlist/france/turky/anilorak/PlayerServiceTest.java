/*
 * Exercises this package's PlayerService in Robolectric with start commands holding "SONGS",
 * "SELECTED" and "ACTIVITY", with clicks on the foreground notification, and with a bound client.
 * setUp rebuilds three tracks, id0 to id2. Every test starts the service and idles the main looper
 * before asserting, so posted playback work has finished. Assertions read the static mediaPlayer,
 * the sent broadcasts and the inflated notification. "online" and "main" lists must play
 * %20-encoded URLs, "offline" the raw ones.
 */
package com.ixlarix.musiclyric.musicstreaming.playlist.france.turky.anilorak;

import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.DURATION;
import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.click;
import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.idle;
import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.lastBroadcast;
import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.notificationView;
import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.shownImage;
import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.shownText;
import static com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.ixlarix.musiclyric.musicstreaming.playlist.PlayerTests;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ArrayList<ItemListTrack> songs = new ArrayList<ItemListTrack>();

	@Before
	public void setUp() {
		// Both fields are static, so they are reset to keep a player or button from an earlier
		// test out of this one.
		PlayerService.mediaPlayer = null;
		PreviewActivity.playPauseButton = null;
		for (int i = 0; i < 3; i++) {
			songs.add(new ItemListTrack("id" + i, "Song " + i, url(i), "lyrics " + i));
		}
		PlayerTests.addMediaInfo(3);
	}

	/**
	 * Calls create, then onStartCommand with flags 0 and start id 1, and idles so the chosen track
	 * is playing on return.
	 */
	ServiceController<PlayerService> start(String activity, int selected) {
		Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
				.putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
		ServiceController<PlayerService> controller = Robolectric
				.buildService(PlayerService.class, intent).create().startCommand(0, 1);
		idle(Duration.ZERO);
		return controller;
	}

	static void assertPlaying(int track) {
		PlayerTests.assertPlaying(PlayerService.mediaPlayer, url(track).replace(" ", "%20"));
	}

	/**
	 * Makes bindService for a plain PlayerService intent deliver this instance's onBind binder,
	 * which PreviewActivity and test clients need to connect.
	 */
	void bindTo(PlayerService service) {
		Intent intent = new Intent(app, PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service.onBind(intent));
	}

	@Test
	public void startingAListPlaysTheSelectedTrackInTheForeground() {
		PlayerService service = start("online", 1).get();

		// The selected index 1 must show up in the play-start broadcast, the notification text and
		// the layout's song name.
		assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
		assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Song 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT)
				.toString());
		assertEquals("Song 1", shownText(service, R.id.player_song_name));
		assertPlaying(1);
		// The reported maximum must be the registered 180000 ms.
		assertEquals(DURATION, service.maxDurations());
	}

	@Test
	public void aNewListReplacesThePlayerAndKeepsOneControlReceiver() {
		ServiceController<PlayerService> controller = start("online", 0);
		MediaPlayer first = PlayerService.mediaPlayer;

		// No "SELECTED" and an "offline" list: playback restarts at 0 from the raw URL, under
		// start id 2.
		controller.withIntent(new Intent(app, PlayerService.class).putExtra("SONGS", songs)
				.putExtra("ACTIVITY", "offline")).startCommand(0, 2);
		idle(Duration.ZERO);
		assertNotSame(first, PlayerService.mediaPlayer);
		// The shadow reaches END only after release, so the old player must have been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		PlayerTests.assertPlaying(PlayerService.mediaPlayer, url(0));

		// A single click must move from 0 to 1; being handled twice would reach 2.
		click(controller.get(), R.id.player_next);
		PlayerTests.assertPlaying(PlayerService.mediaPlayer, url(1));
	}

	@Test
	public void pauseAndPlayFromTheNotificationResumeWhereItPaused() {
		PlayerService service = start("online", 0).get();
		bindTo(service);
		// Builds the preview so the static button exists for image checks.
		Robolectric.buildActivity(PreviewActivity.class).setup();
		// Thirty seconds of playback give a real position to pause at.
		idle(Duration.ofSeconds(30));

		click(service, R.id.player_pause);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_play)
				.getVisibility());
		assertEquals(View.GONE, notificationView(service).findViewById(R.id.player_pause)
				.getVisibility());
		assertEquals(R.mipmap.playys, shownImage(PreviewActivity.playPauseButton));
		int pausedAt = service.currentPositions();
		assertTrue(pausedAt >= 30000);

		// Time spent paused must not move the position reported after resuming.
		idle(Duration.ofSeconds(5));
		click(service, R.id.player_play);
		assertTrue(PlayerService.mediaPlayer.isPlaying());
		assertEquals(pausedAt, service.currentPositions());
		assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_pause)
				.getVisibility());
		assertEquals(R.mipmap.pausse, shownImage(PreviewActivity.playPauseButton));
	}

	@Test
	public void previousAndNextWrapAndAnnounceTheNewTrack() {
		PlayerService service = start("online", 0).get();

		// Previous from 0 wraps to 2, and the broadcast names id2 and its lyrics.
		click(service, R.id.player_previous);
		Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
		assertEquals(2, change.getIntExtra("SELECT", -1));
		assertEquals("id2", change.getStringExtra("TRACKID"));
		assertEquals("lyrics 2", change.getStringExtra("LYRICS"));
		assertPlaying(2);
		assertEquals("Song 2", shownText(service, R.id.player_song_name));

		// Next from 2 wraps to 0.
		click(service, R.id.player_next);
		assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
		assertPlaying(0);
		assertEquals("Song 0", shownText(service, R.id.player_song_name));
	}

	@Test
	public void theMainListPicksTheNextTrackAtRandom() {
		// "main" lists are expected to jump around; each announced pick must match what plays and
		// what is shown.
		PlayerService service = start("main", 0).get();
		List<String> picks = new ArrayList<String>();
		List<String> inOrder = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			click(service, R.id.player_next);
			String id = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID");
			int picked = Integer.parseInt(id.substring(2));
			assertPlaying(picked);
			assertEquals("Song " + picked, shownText(service, R.id.player_song_name));
			picks.add(id);
			// Order expected from stepping forward from 0: id1, id2, id0 and repeating.
			inOrder.add("id" + (i + 1) % 3);
		}
		// Thirty picks equal to that order would mean plain stepping, which fails here.
		assertNotEquals(inOrder, picks);
	}

	@Test
	public void aFinishedTrackIsFollowedByTheNextWrappingToTheFirst() {
		// From the last index, one full DURATION of idling completes the track; completion must
		// announce index 0, id0.
		start("online", 2);
		idle(Duration.ofMillis(DURATION));

		Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
		assertEquals(0, completed.getIntExtra("SELECT", -1));
		assertEquals("id0", completed.getStringExtra("TRACKID"));
		assertPlaying(0);
	}

	@Test
	public void tappingTheNotificationOpensThePreviewThatTogglesPlayback() throws Exception {
		PlayerService service = start("online", 1).get();
		bindTo(service);
		// Sending the content intent acts as a tap and must open PreviewActivity with index 1 and
		// "NOTI" of "notification".
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		idle(Duration.ZERO);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("SELECT", -1));
		assertEquals("notification", opened.getStringExtra("NOTI"));

		// Built from the started intent, the preview shows its lyrics, and with the service bound
		// each click toggles playback and the image.
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup()
				.get();
		idle(Duration.ZERO);
		assertEquals("lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText()
				.toString());
		assertEquals(R.mipmap.pausse, shownImage(PreviewActivity.playPauseButton));
		PreviewActivity.playPauseButton.performClick();
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		assertEquals(R.mipmap.playys, shownImage(PreviewActivity.playPauseButton));
		PreviewActivity.playPauseButton.performClick();
		assertTrue(PlayerService.mediaPlayer.isPlaying());
	}

	@Test
	public void aBoundClientControlsTheRunningService() {
		PlayerService service = start("online", 0).get();
		bindTo(service);
		// One-slot array that carries the binder out of the anonymous connection.
		final IBinder[] bound = new IBinder[1];
		// Flags 0 bind only to the started service set up by bindTo, and must return that same
		// instance.
		app.bindService(new Intent(app, PlayerService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		idle(Duration.ZERO);
		PlayerService client = ((PlayerService.PlayerBinder) bound[0]).getService();
		assertSame(service, client);

		client.pauseTrack();
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		// Seeking a paused player is expected to resume it at 90000 ms.
		client.seekPosition(90000);
		idle(Duration.ZERO);
		assertTrue(PlayerService.mediaPlayer.isPlaying());
		assertEquals(90000, client.currentPositions());
		assertEquals(DURATION, client.maxDurations());
		// The client's track change must also update the notification's song name.
		client.changeTrack(1);
		idle(Duration.ZERO);
		assertPlaying(1);
		assertEquals("Song 1", shownText(service, R.id.player_song_name));
	}

	@Test
	public void harmlessMistakesAreIgnored() {
		// No start command has run, so there is no player, list or notification.
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		// Pausing before any player exists must not throw or create a player.
		service.pauseTrack();
		assertNull(PlayerService.mediaPlayer);

		// With the static list and name set by hand, changeTrack must play track 1 without posting
		// a foreground notification.
		PlayerService.songArray = songs;
		PlayerService.currentActivity = "online";
		service.changeTrack(1);
		idle(Duration.ZERO);
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertPlaying(1);

		service.pauseTrack();
		assertFalse(PlayerService.mediaPlayer.isPlaying());
	}
}
