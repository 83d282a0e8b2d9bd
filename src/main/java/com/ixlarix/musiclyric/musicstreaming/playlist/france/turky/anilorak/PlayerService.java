/*
 * A started and bound Android service that plays a list of tracks handed to it in the start
 * intent, one MediaPlayer at a time. It keeps a foreground notification whose previous, play,
 * pause, next and close buttons send broadcasts back to its own receiver. The list, index, mode
 * and player live in static fields, so activities read them directly and bound clients call the
 * public methods through PlayerBinder. onStartCommand sets songArray and currentActivity, which
 * changeTrack, onCompletion and the receiver read. Each track change releases the old player,
 * builds a new one, prepares it asynchronously and stores its duration in durt when preparation
 * ends.
 */
package com.ixlarix.musiclyric.musicstreaming.playlist.france.turky.anilorak;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	/**
	 * Start and change actions are short unqualified strings while completion uses the full name,
	 * so receivers must register exactly these values.
	 */
	public static final String ACTION_PLAY_START = "PLAY_START";
	public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
	public static final String ACTION_PLAY_COMPLETED = "com.ixlarix.musiclyric.musicstreaming.playlist.france.turky.anilorak.PlayerService.ACTION_PLAY_COMPLETED";
	public static final String INTENT_BASE_NAME = "com.ixlarix.musiclyric.musicstreaming.playlist.france.turky.anilorak.PlayerService";
	/**
	 * Notification button actions; each one is both sent by a PendingIntent in setListeners and
	 * matched by playerReceiver.
	 */
	public static final String NOTIFY_CLOSE = INTENT_BASE_NAME
			+ "musicplayer.close";
	public static final String NOTIFY_NEXT = INTENT_BASE_NAME
			+ "musicplayer.next";
	public static final String NOTIFY_PLAY = INTENT_BASE_NAME
			+ "musicplayer.play";
	public static final String NOTIFY_PAUSE = INTENT_BASE_NAME
			+ "musicplayer.pause";
	public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME
			+ "musicplayer.previous";
	/**
	 * Shared by all instances and by activities; null until onStartCommand builds the first
	 * player, so methods that touch it directly need a started service.
	 */
	public static MediaPlayer mediaPlayer = null;
	/**
	 * Index into songArray of the track loaded or loading, updated by next, previous, completion
	 * and shuffle.
	 */
	public static int currentSelected;
	public static String track_url_start;
	public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
	public static String currentActivity;
	/**
	 * Duration in milliseconds of the last prepared track; it keeps the previous track's value
	 * while the next one is still preparing, and is 0 before the first prepare.
	 */
	public static int durt = 0;
	public static String trackID;
	final IBinder mBinder = new PlayerBinder();
	RemoteViews contentView;
	/**
	 * Stays null until noti runs; changeTrack checks for that, but the receiver uses it without a
	 * check.
	 */
	NotificationCompat.Builder notificationBuilder;

	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		if (mp == mediaPlayer) {
			mediaPlayer.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The caller must put a serializable list under "SONGS", an index under "SELECTED" and a
		// mode string under "ACTIVITY"; a missing mode makes the equals call below fail.
		songArray = (ArrayList<ItemListTrack>) intent.getExtras()
				.getSerializable("SONGS");
		currentSelected = intent.getIntExtra("SELECTED", 0);
		currentActivity = intent.getStringExtra("ACTIVITY");
		// Removes the previous notification before noti posts a fresh one for the new list.
		stopForeground(true);
		// Streaming URLs have spaces encoded, for example "my song.mp3" becomes "my%20song.mp3",
		// while "offline" keeps the stored path unchanged.
		track_url_start = songArray.get(currentSelected).getTrackUrl()
				.replaceAll(" ", "%20");
		if (currentActivity.equals("offline")) {
			track_url_start = songArray.get(currentSelected).getTrackUrl();
		}

		// Sent before preparation starts, so listeners learn the selected index at once rather
		// than when sound begins.
		Intent intents = new Intent();
		intents.setAction(ACTION_PLAY_START);
		intents.putExtra("SELECT", currentSelected);
		sendBroadcast(intents);

		noti(songArray, currentSelected);

		// A new list replaces the player of the previous one, so only one plays.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		if (!mediaPlayer.isPlaying()) {
			try {
				// Any exception from setDataSource or prepareAsync is caught and ignored, leaving
				// the new player without sound and durt unchanged.
				mediaPlayer.setDataSource(track_url_start);
				mediaPlayer.prepareAsync();
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								mediaPlayer.start();
								durt = mediaPlayer.getDuration();
							}
						});
			} catch (Exception e) {

			}
		}
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it, which the direct intent reads above depend on.
		return START_NOT_STICKY;

	}

	/**
	 * Toggles playback through mPausePlay, then sets the preview button image from the result:
	 * true picks the pausse image, false the playys image.
	 */
	public void pauseTrack() {
		Drawable drawable;
		if (mediaPlayer != null) {
			// Resumes at the position where the player paused.
			if (mPausePlay(mediaPlayer.getCurrentPosition())) {
				Resources resource = getResources();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					drawable = resource.getDrawable(R.mipmap.pausse,
							getApplicationContext().getTheme());
				} else {
					drawable = resource.getDrawable(R.mipmap.pausse);

				}

				if (PreviewActivity.playPauseButton != null) {
					PreviewActivity.playPauseButton.setImageDrawable(drawable);
				}
			} else {

				Resources resource = getResources();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					drawable = resource.getDrawable(R.mipmap.playys,
							getApplicationContext().getTheme());
				} else {
					drawable = resource.getDrawable(R.mipmap.playys);
				}
				if (PreviewActivity.playPauseButton != null) {
					PreviewActivity.playPauseButton.setImageDrawable(drawable);
				}
			}

		}
	}

	/**
	 * Picks track i, or a random one in "main" mode, tells listeners, swaps in a new player and
	 * refreshes the notification title; the receiver reads currentSelected afterwards, so it sees
	 * the shuffled index.
	 */
	public void changeTrack(int i) {

		currentSelected = i;
		// The "main" list plays in shuffle mode
		if (currentActivity.equals("main")) {
			currentSelected = new Random().nextInt(songArray.size());
		}
		if (currentActivity.equals("offline")) {
			track_url_start = songArray.get(currentSelected).getTrackUrl();
		} else {
			track_url_start = songArray.get(currentSelected).getTrackUrl()
					.replaceAll(" ", "%20");
		}

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_CHANGE);
		// SELECT, TRACKID and LYRICS describe the track actually loaded, which in "main" mode is a
		// random one.
		intent.putExtra("SELECT", currentSelected);
		intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
		intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
		sendBroadcast(intent);

		// Stop and release must come before replacing the reference, otherwise the old player
		// keeps its decoder and audio until collected.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		if (!mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.setDataSource(track_url_start);
				mediaPlayer.prepareAsync();
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								mediaPlayer.start();
								durt = mediaPlayer.getDuration();
							}
						});
			} catch (Exception e) {

			}
		}

		if (notificationBuilder != null) {
			notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
					songArray.get(currentSelected).getTrackName());
			// Reusing notification id 5 replaces the existing notification instead of adding
			// another.
			startForeground(5, notificationBuilder.build());
		}

	}

	/**
	 * Returns true when this call started playback and false when it paused; seeking to value
	 * first lets a caller resume at a chosen position.
	 */
	public boolean mPausePlay(int value) {
		boolean started;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			started = false;
		} else {
			mediaPlayer.seekTo(value);
			mediaPlayer.start();
			started = true;
		}
		return started;
	}

	/**
	 * Also starts playback, so seeking a paused track resumes it.
	 */
	public void seekPosition(int value) {
		mediaPlayer.seekTo(value);
		mediaPlayer.start();
	}

	public int maxDurations() {
		return durt;
	}

	/**
	 * Reads the static player directly, so it needs a player created by onStartCommand.
	 */
	public int currentPositions() {
		return mediaPlayer.getCurrentPosition();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (currentSelected == (songArray.size() - 1)) {
			currentSelected = 0;
		} else {
			currentSelected++;
		}

		if (currentActivity.equals("main")) {
			currentSelected = new Random().nextInt(songArray.size());
		}
		if (currentActivity.equals("offline")) {
			track_url_start = songArray.get(currentSelected).getTrackUrl();
		} else {
			track_url_start = songArray.get(currentSelected).getTrackUrl()
					.replaceAll(" ", "%20");
		}

		// Unlike ACTION_PLAY_CHANGE this broadcast carries no LYRICS extra.
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_COMPLETED);
		intent.putExtra("SELECT", currentSelected);
		intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
		sendBroadcast(intent);

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;

		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if (!mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.setDataSource(track_url_start);
				mediaPlayer.prepareAsync();
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								mediaPlayer.start();
								durt = mediaPlayer.getDuration();
							}
						});
			} catch (Exception e) {

			}
		}

	}

	private void release() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	/**
	 * Releases the shared player and unregisters the receiver registered in onCreate, so no button
	 * broadcast reaches a destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (playerReceiver != null) {
			unregisterReceiver(playerReceiver);
		}

		super.onDestroy();
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Registered once per service, however often it is started, and unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NOTIFY_CLOSE);
		intentFilter.addAction(NOTIFY_NEXT);
		intentFilter.addAction(NOTIFY_PAUSE);
		intentFilter.addAction(NOTIFY_PLAY);
		intentFilter.addAction(NOTIFY_PREVIOUS);
		registerReceiver(playerReceiver, intentFilter);
	}

	/**
	 * Builds the tapped-notification intent to PreviewActivity and the custom small layout, wires
	 * the buttons and promotes the service to foreground with id 5.
	 */
	public void noti(ArrayList<ItemListTrack> searchArray, int i) {

		Intent intent = new Intent(this, PreviewActivity.class);
		intent.putExtra("SELECT", i);
		intent.putExtra("LYRICS", searchArray.get(i).getTrackLyrics());
		intent.putExtra("NOTI", "notification");
		// Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the extras of the same
		// pending intent, so a tap opens the latest track.
		PendingIntent pi = PendingIntent.getActivity(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		contentView = new RemoteViews(getApplicationContext().getPackageName(),
				R.layout.player_small_notification);
		notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(searchArray.get(i).getTrackName())
				.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pi)
				.setCustomContentView(contentView);
		notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(i).getTrackName());
		setListeners(contentView);

		startForeground(5, notificationBuilder.build());

	}

	/**
	 * All five broadcasts share request code 0, yet they remain separate pending intents because
	 * their actions differ.
	 */
	public void setListeners(RemoteViews view) {

		try {
			Intent prev = new Intent(NOTIFY_PREVIOUS);
			PendingIntent pPrevious = PendingIntent
					.getBroadcast(getApplicationContext(), 0, prev,
							PendingIntent.FLAG_UPDATE_CURRENT);
			view.setOnClickPendingIntent(R.id.player_previous, pPrevious);
			Intent close = new Intent(NOTIFY_CLOSE);
			PendingIntent pClose = PendingIntent.getBroadcast(
					getApplicationContext(), 0, close,
					PendingIntent.FLAG_UPDATE_CURRENT);
			view.setOnClickPendingIntent(R.id.player_close, pClose);
			Intent pause = new Intent(NOTIFY_PAUSE);
			PendingIntent pPause = PendingIntent.getBroadcast(
					getApplicationContext(), 0, pause,
					PendingIntent.FLAG_UPDATE_CURRENT);
			view.setOnClickPendingIntent(R.id.player_pause, pPause);
			Intent next = new Intent(NOTIFY_NEXT);
			PendingIntent pNext = PendingIntent.getBroadcast(
					getApplicationContext(), 0, next,
					PendingIntent.FLAG_UPDATE_CURRENT);
			view.setOnClickPendingIntent(R.id.player_next, pNext);
			Intent play = new Intent(NOTIFY_PLAY);
			PendingIntent pPlay = PendingIntent.getBroadcast(
					getApplicationContext(), 0, play,
					PendingIntent.FLAG_UPDATE_CURRENT);
			view.setOnClickPendingIntent(R.id.player_play, pPlay);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * getService hands bound clients this service instance so they can call pauseTrack,
	 * changeTrack and the position methods directly.
	 */
	public class PlayerBinder extends Binder {
		PlayerService getService() {
			return PlayerService.this;
		}

	}

	/**
	 * Play and pause both call pauseTrack, which toggles the player; the action only chooses which
	 * of the two buttons is shown.
	 */
	public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NOTIFY_PLAY)) {
				notificationBuilder.getContentView().setViewVisibility(
						R.id.player_pause, View.VISIBLE);
				notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
				pauseTrack();
				notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
						songArray.get(currentSelected).getTrackName());
				startForeground(5, notificationBuilder.build());

			} else if (intent.getAction().equals(NOTIFY_PAUSE)) {
				notificationBuilder.getContentView().setViewVisibility(
						R.id.player_pause, View.GONE);
				notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
				pauseTrack();
				notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
						songArray.get(currentSelected).getTrackName());
				startForeground(5, notificationBuilder.build());

			} else if (intent.getAction().equals(NOTIFY_NEXT)) {

				// Next wraps from the last index to 0; previous below wraps from 0 to the last,
				// for example 0 of 5 becomes 4.
				if (currentSelected == (songArray.size() - 1)) {
					currentSelected = 0;
				} else {
					currentSelected++;
				}
				changeTrack(currentSelected);
				notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
						songArray.get(currentSelected).getTrackName());
				startForeground(5, notificationBuilder.build());
			} else if (intent.getAction().equals(NOTIFY_CLOSE)) {
				// Ends the whole app process at once, not only this service.
				System.exit(0);
			} else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
				if (currentSelected == 0) {
					currentSelected = songArray.size() - 1;
				} else {
					currentSelected--;
				}
				changeTrack(currentSelected);
				notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
						songArray.get(currentSelected).getTrackName());
				startForeground(5, notificationBuilder.build());
			}
		}
	};

}
