/*
 * Shows the lyrics passed in the "LYRICS" extra, with one button that asks the player service to
 * toggle playback; the tests show a first click pausing and a second resuming. The button's
 * starting image is read once from the static PlayerService.mediaPlayer. After that, the service
 * swaps the image through the static playPauseButton field. Clicks reach the service only through
 * the bound reference, so they do nothing until the binding connects. onDestroy unbinds and clears
 * the static field so no closed screen's view is kept.
 */
package com.ixlarix.musiclyric.musicstreaming.playlist.dangdut.song.aulidacademy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen the notification opens: the lyrics of the track and a play/pause button.
 */
public class PreviewActivity extends Activity {
    /**
     * PlayerService sets this button's image when playback is paused or resumed. Null while the
     * screen is not open.
     */
    public static ImageButton playPauseButton;
    /**
     * Set once the binding connects and cleared on disconnect; while it is null, clicks are
     * ignored instead of failing.
     */
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent()
                .getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        // Shows the pause image only when a player exists and is playing; with no player yet, or a
        // paused one, it shows the play image.
        playPauseButton.setImageResource(PlayerService.mediaPlayer != null
                && PlayerService.mediaPlayer.isPlaying() ? R.mipmap.pausse : R.mipmap.playys);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        // No BIND_AUTO_CREATE: the screen only reaches a service that was started, so leaving it
        // never creates or destroys one.
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
