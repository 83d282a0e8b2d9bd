/*
 * Streams a list of tracks through one shared MediaPlayer held in static fields and keeps a
 * foreground notification with previous, play, pause, next and close buttons. onStartCommand takes
 * the list, start index and mode from the intent, broadcasts ACTION_PLAY_START, posts the
 * notification, then replaces any old player and prepares the chosen URL asynchronously, starting
 * it and storing its duration once ready. onCompletion, changeTrack and the notification's next
 * and previous buttons each pick a new index, rebuild the URL, broadcast the choice and prepare a
 * fresh player the same way. Bound components reach the instance through PlayerBinder to pause,
 * seek and read position and duration.
 */
package com.ixlarix.musiclyric.musicstreaming.playlist.dangdut.song.aulidacademy;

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
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

/**
 * Service For Streaming
 *
 */

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * The fully qualified class name, used as a prefix so ACTION_PLAY_COMPLETED carries this
     * class's name.
     */
    public static final String INTENT_BASE_NAME = PlayerService.class.getName();
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * Static so other components can read it directly; every track change releases the old
     * instance and stores a new one here.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * URL of the current track, with spaces encoded as %20 unless the mode is "offline".
     */
    public static String track_url_start, trackID;
    /**
     * Replaced by each start intent; currentSelected is always an index into this list.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    /**
     * durt is written only in the prepared callbacks, so until a new track is prepared it still
     * holds the previous track's duration in milliseconds, or 0 before any track.
     */
    public static int currentSelected, durt = 0;
    final IBinder mBinder = new PlayerBinder();
    /**
     * Mode string from the start intent: "main" replaces each chosen index with a random one and
     * "offline" keeps track URLs unencoded. It must be set before changeTrack or onCompletion run,
     * since both call equals on it.
     */
    public static String currentActivity;
    /**
     * Broadcast with extra SELECT when a new list starts; ACTION_PLAY_CHANGE is sent by
     * changeTrack with SELECT, TRACKID and LYRICS.
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Actions fired by the notification buttons and handled by playerReceiver, which onCreate
     * registers for these five.
     */
    public static final String NOTIFY_PREVIOUS = "com.ixlarix.musiclyric.musicstreaming.playlist.dangdut.song.aulidacademy.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_PAUSE = "com.ixlarix.musiclyric.musicstreaming.playlist.dangdut.song.aulidacademy.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_PLAY = "com.ixlarix.musiclyric.musicstreaming.playlist.dangdut.song.aulidacademy.PlayerServicemusicplayer.play";
    public static final String NOTIFY_CLOSE = "com.ixlarix.musiclyric.musicstreaming.playlist.dangdut.song.aulidacademy.PlayerServicemusicplayer.close";
    public static final String NOTIFY_NEXT = "com.ixlarix.musiclyric.musicstreaming.playlist.dangdut.song.aulidacademy.PlayerServicemusicplayer.next";
    /**
     * Recreated on every noti call, so button visibility set earlier is reset to the layout
     * defaults.
     */
    RemoteViews contentView;
    /**
     * Created by noti and reused by changeTrack and playerReceiver, which edit its content view
     * and repost it under the same notification id.
     */
    NotificationCompat.Builder notificationBuilder;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        PlayerService.mediaPlayer.start();
        if (mediaPlayer == PlayerService.mediaPlayer) {
            PlayerService.mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry a SONGS list in its extras; SELECTED defaults to 0 when absent.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the previous foreground notification before noti posts one for the new list.
        stopForeground(true);

        // Example: a URL ending in "my song.mp3" becomes "my%20song.mp3"; in "offline" mode the
        // next line overwrites it with the URL as given.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        //Notification Bar
        noti(songArray, currentSelected);

        // A new list replaces the player of the previous one, so only one plays.
        release();
        // The completion listener is this service, so each finished track leads to onCompletion
        // choosing the next one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // A newly created player is not playing, so this block runs every time.
        if (!mediaPlayer.isPlaying()) {

            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; playback starts only in the prepared callback,
                // which also stores the duration that maxDurations reports.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception ex) {

            }
        }

        // START_NOT_STICKY keeps the system from restarting the service with a null intent, which
        // the extras lookup above could not handle.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback and swaps the preview screen's button icon; does nothing when no player
     * exists, and the icon changes only while that button field is non-null.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable drawable;
            // mPausePlay returns true when playback was started, so the pause icon is shown. It
            // returns false when playback was paused.
            // Resumes at the position where the player paused.
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {

                Resources res = getResources();
                // From API 21 the theme-aware getDrawable is used; older versions fall back to the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * In "main" mode the passed index is ignored: with 5 tracks and index 2, currentSelected
     * becomes a random value from 0 to 4.
     */
    public void changeTrack(int index) {

        currentSelected = index;
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        // SELECT, TRACKID and LYRICS all come from the track actually chosen, which in "main" mode
        // is a random pick that replaces the passed index.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // The old player is stopped and released before the static field is replaced, so only one
        // player holds audio resources.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        PlayerService.mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {

            }
        }
        // notificationBuilder stays null until noti() has run once, so the notification is only refreshed after
        // that.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            // Id 5 matches noti, so this replaces the existing notification rather than adding
            // one.
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns false when it paused and true when it started. It needs a non-null player;
     * pauseTrack passes the player's own position, so playback resumes where it stopped.
     */
    public boolean mPausePlay(int currentPosition) {
        boolean started = true;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            started = false;
        } else {
            mediaPlayer.seekTo(currentPosition);
            mediaPlayer.start();
            started = true;
        }
        return started;
    }

    /**
     * Seeks to a position in milliseconds and then starts, so seeking also resumes a paused track.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns 0 or the previous track's length until the current track has finished preparing.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Requires a non-null player; reads the shared static instance.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Hands bound components the service instance directly, so they can call its methods within
     * the same process.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Advances with wrap-around: with 3 tracks, index 2 goes to 0 and index 1 to 2; in "main" mode
     * a random index then replaces that result. The notification text is not refreshed on this
     * path.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected = currentSelected + 1;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }


        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        // Unlike ACTION_PLAY_CHANGE, this broadcast carries SELECT and TRACKID but no LYRICS.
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
        PlayerService.mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();

                    }
                });
            } catch (Exception e) {

            }
        }


    }




    /**
     * Stops only a playing player before releasing it and clears the field, so a later new
     * MediaPlayer starts from nothing.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Frees the player and unregisters the receiver that onCreate registered.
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
        // From API 33 dynamically registered receivers must declare whether they are exported;
        // RECEIVER_NOT_EXPORTED admits only broadcasts from this app, which notifyIntent
        // guarantees by setting the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, intentFilter);
        }


    }


    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its SELECT
     * and LYRICS extras on each call, so tapping the notification opens PreviewActivity for the
     * latest track. Posting with startForeground under id 5 makes the service foreground.
     */
    public void noti(final ArrayList<ItemListTrack> arraySearch, int index) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT", index);
        intent.putExtra("LYRICS", arraySearch.get(index).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getText(R.string.app_name));
        notificationBuilder.setContentText(arraySearch.get(index).getTrackName());
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentIntent(pi);
        notificationBuilder.setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, arraySearch.get(index).getTrackName());
        setListeners(contentView);
        startForeground(5, notificationBuilder.build());
    }

    /**
     * All five pending intents share request code 0 but differ in action, so each remains a
     * separate PendingIntent bound to its own button.
     */
    public void setListeners(RemoteViews view) {

        try {

            PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntent(NOTIFY_PREVIOUS), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);

            PendingIntent pClose = PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntent(NOTIFY_CLOSE), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pClose);

            PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntent(NOTIFY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pPause);

            PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntent(NOTIFY_NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pNext);

            PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntent(NOTIFY_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pPlay);

        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Setting the package makes the broadcast explicit to this app, so the not-exported receiver
     * still receives it.
     */
    private Intent notifyIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        return intent;
    }

    /**
     * Play and pause both call pauseTrack, which toggles the player; the two branches differ only
     * in which button they leave visible before reposting the notification.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps forward: with 4 tracks, index 3 becomes 0; changeTrack may then replace it
                // with a random index in "main" mode.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected = currentSelected + 1;
                }

                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process, not just this service, so onDestroy cleanup is not
                // relied on here.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when going back from the first one
                if (currentSelected == 0) {
                    // With 4 tracks, going back from index 0 selects index 3.
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected = currentSelected - 1;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }
        }
    };
}
