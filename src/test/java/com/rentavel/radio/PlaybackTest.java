/*
 * Drives play and stop on the player screen against BackgroundPlay, with Robolectric's MediaPlayer
 * given a ten-minute stream for station1. openStation registers that stream and records each
 * created player before it opens the screen. pressPlay clicks play and checks the recorded service
 * intent, then creates and binds the service itself. The tests then check the button image, the
 * foreground notification, the Wi-Fi lock and the player states. After each test every opened
 * screen is paused and stopped.
 */
package com.rentavel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Robolectric is the device here: the test does the system's part of creating and binding the
 * service, and tells the device's MediaPlayer about the station's stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during the test, in creation order; the tests take index 0 as the
     * one the service plays with.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<ActivityController<RadioActivity>> opened = new ArrayList<>();
    private RadioActivity activity;

    @Before
    public void openStation() {
        // 600000 ms is a ten-minute duration, and the second argument is a zero prepare delay, so
        // preparing completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/station1.mp3"),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // Throws where a device's MediaPlayer throws.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        opened.add(RadioActivityTest.openStation("station1", "Tide FM"));
        activity = opened.get(0).get();
    }

    @After
    public void stopMetadataTimers() {
        for (ActivityController<RadioActivity> controller : opened) {
            controller.pause().stop();
        }
    }

    /**
     * Gives the resource id the play/pause image was created from, e.g. R.drawable.pausebtn while
     * playing.
     */
    private static int playPauseImage(RadioActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.playPauseView)).getDrawable()).getCreatedFromResId();
    }

    private ServiceController<BackgroundPlay> pressPlay() {
        activity.findViewById(R.id.playPauseView).performClick();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals("http://localhost:8000/station1.mp3", started.getStringExtra("stationStreamLink"));
        assertEquals("Tide FM", started.getStringExtra("stationStreamName"));
        assertEquals("house", started.getStringExtra("destination"));
        // Only the startService call is recorded, so the test creates and binds the service from
        // that intent; the extras checked above are exactly what the service receives.
        return Robolectric.buildService(BackgroundPlay.class, started).create().bind();
    }

    @Test
    public void playRunsTheStreamInTheForegroundAndASecondPressStopsIt() {
        ServiceController<BackgroundPlay> service = pressPlay();

        // These hold right after bind, before any looper run: the pause image, a visible artist, a
        // foreground notification titled with the station name and one held Wi-Fi lock.
        assertEquals(R.drawable.pausebtn, playPauseImage(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.artistView).getVisibility());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Tide FM", shadowOf(notification).getContentTitle());
        WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        MediaPlayer player = players.get(0);
        // isPlaying turns true only once queued work on the main looper has run, hence the wait.
        Eventually.until("playback", player::isPlaying);

        activity.findViewById(R.id.playPauseView).performClick();
        // The second click stops the service; the test then unbinds and destroys it itself, as the
        // system would.
        assertEquals(BackgroundPlay.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        service.unbind().destroy();

        assertEquals(R.drawable.playbtn, playPauseImage(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.artistView).getVisibility());
        // END is the state after release(), so the stop path must release the player, not just
        // pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void stoppingWhileTheStreamPreparesReleasesThePlayer() {
        // Re-registers the same URL with a 5000 ms prepare delay, so the player stays PREPARING
        // until the looper clock passes five seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/station1.mp3"),
                new ShadowMediaPlayer.MediaInfo(600000, 5000));
        ServiceController<BackgroundPlay> service = pressPlay();
        MediaPlayer player = players.get(0);
        Eventually.until("preparing", () -> shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARING);

        activity.findViewById(R.id.playPauseView).performClick();
        service.unbind().destroy();
        // Advancing the clock ten seconds brings any queued prepare completion due before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aStationWithAnEmptyLinkPlaysNothingAndKeepsTheAppRunning() throws InterruptedException {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of letting them end the run; the
        // previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        // An empty stream link, for which no media info is registered.
        Intent station = new Intent(application, RadioActivity.class).putExtra("stationStreamLink", "")
                .putExtra("stationStreamName", "Empty").putExtra("intentSource", "stationlist");
        try {
            opened.add(Robolectric.buildActivity(RadioActivity.class, station).setup());
            RadioActivity empty = opened.get(1).get();
            TextView message = (TextView) empty.findViewById(R.id.isPlayingView);
            Eventually.until("the track data message", () -> message.length() > 0);
            assertEquals("Can't load track data", message.getText().toString());

            empty.findViewById(R.id.playPauseView).performClick();
            // Waits for the service's playback thread, the one thread that binding starts.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            Robolectric.buildService(BackgroundPlay.class, shadowOf(application).getNextStartedService()).create().bind();
            // Each new thread gets at most five seconds; anything it throws lands in uncaught.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread)) {
                    thread.join(5000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing with an empty list makes a failure print every collected error.
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void notificationReopensThePlayerPlayingAndBackOpensTheStationList() {
        Notification notification = shadowOf(pressPlay().get()).getLastForegroundNotification();
        // The notification's content intent holds the intent that reopens the player screen.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        // Counts connections before the reopen, so the check below measures the reopened screen's
        // own bind.
        int bound = shadowOf(application).getBoundServiceConnections().size();

        opened.add(Robolectric.buildActivity(RadioActivity.class, reopen).setup());
        RadioActivity reopened = opened.get(1).get();

        assertEquals("notification", reopen.getStringExtra("intentSource"));
        // The reopened screen shows pause because the service is still playing.
        assertEquals(R.drawable.pausebtn, playPauseImage(reopened));
        assertEquals(bound + 1, shadowOf(application).getBoundServiceConnections().size());

        // Back from a reopened screen goes to the station list with the house destination rather
        // than simply closing.
        reopened.onBackPressed();

        Intent list = shadowOf(reopened).getNextStartedActivity();
        assertEquals(RadioStationListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("house", list.getStringExtra("destination"));
    }

    @Test
    public void aLaterStationsNotificationReopensThatStation() {
        // Plays station1 first and tears that service down, so the next service is a fresh
        // instance.
        pressPlay().unbind().destroy();
        String link = "http://localhost:8000/station2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Starts the service directly for a second station without going through a screen.
        Intent harbor = new Intent(application, BackgroundPlay.class)
                .putExtra("stationStreamLink", link).putExtra("stationStreamName", "Harbor Radio");

        BackgroundPlay service = Robolectric.buildService(BackgroundPlay.class, harbor).create().bind().get();

        // The notification must carry the second station's link and name, not the first's.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(link, reopen.getStringExtra("stationStreamLink"));
        assertEquals("Harbor Radio", reopen.getStringExtra("stationStreamName"));
    }

    @Test
    public void aCallStopsPlaybackAndIdleAfterItPlaysAgain() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Setting IDLE before any playback must start no service.
        assertNull(shadowOf(application).getNextStartedService());
        pressPlay();

        // RINGING stops the service and shows play; the later IDLE starts it again with the same
        // station and shows pause.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(BackgroundPlay.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.playbtn, playPauseImage(activity));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Tide FM", shadowOf(application).getNextStartedService().getStringExtra("stationStreamName"));
        assertEquals(R.drawable.pausebtn, playPauseImage(activity));
    }
}
