/*
 * Wraps one MediaPlayer for a network stream. Callers set the stream link, then call
 * initializeMediaPlayer to create the player with that link as its data source, then
 * musicPlayerPlay. That method prepares asynchronously and starts playback once preparation
 * finishes. isPreparing is true from the prepare request until the start or a prepare failure.
 * musicPlayerStop releases the current player and builds a fresh one for the same link, so the
 * object can be played again.
 */
package com.rentavel.radio;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class MusicPlayer {
    private String streamLink;
    /**
     * Boxed flag that stays null until initializeMediaPlayer first runs.
     */
    private Boolean isPreparing;
    private MediaPlayer mediaPlayer;

    public void initializeMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        try {
            // On failure the error is only printed, leaving the player without a data source, so
            // musicPlayerPlay prepares nothing.
            mediaPlayer.setDataSource(streamLink);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        isPreparing = false;
    }

    public void musicPlayerPlay() {
        // Set before prepareAsync so isPreparing reports true as soon as the request is made.
        isPreparing = true;
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            isPreparing = false;
            return;
        }
        // The listener is attached after prepareAsync returns; once the player reports ready,
        // start runs and the flag clears.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                isPreparing = false;
            }
        }); }

    public void musicPlayerStop() {
        // A released MediaPlayer cannot be reused, so initializeMediaPlayer builds a new one for
        // the same link.
        mediaPlayer.stop();
        mediaPlayer.release();
        initializeMediaPlayer();
    }
    public Boolean isPreparing() {
        return isPreparing;
    }

    public Boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Stops without releasing or re-creating, unlike musicPlayerStop.
     */
    public void stop() { mediaPlayer.stop();}

    public void release() {
        mediaPlayer.release();
    }

    public void setStreamLink(String streamLink) {
        this.streamLink = streamLink;
    }

    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }
}
