package org.seldalix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSessionService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Does Android's part for the tests and the start example: launches the app's activity, creates
 * PlaybackService and hands its binder to a bind of the MediaSessionService intent, and lets
 * time pass on Robolectric's paused clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPacedAudioTrack.class, instrumentedPackages = "androidx.media3.")
public abstract class AppHost {

    ServiceController<PlaybackService> service;

    @Before
    public void launch() {
        // PlaybackService's static state outlives a test.
        PlaybackService.controllerFuture = null;
        PlaybackService.mediaController = null;
        PlaybackService.currentlyPlaying = null;
        PlaybackService.isPlaying = false;
        PlaybackService.loopFrom = PlaybackService.loopTo = -1;
        PlaybackService.prefix = null;
        PlaybackService.playlist.clear();

        // A device has been up for a while: media3 smooths audio positions over the clock's first second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Robolectric.buildActivity(PythonSDLActivity.class).setup();
        service = Robolectric.buildService(PlaybackService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE)
                .setClassName(app, PlaybackService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.get().onBind(intent));
        // The players' threads run only when step() lets them, so that what they do takes clock time.
        for (ExoPlayer player : players()) shadowOf(player.getPlaybackLooper()).pause();
    }

    @After
    public void close() {
        if (PlaybackService.mediaController != null) PlaybackService.mediaController.release();
        PlaybackService.mediaController = null;
        if (service != null) destroyService();
    }

    /** Destroys the service, letting the players' threads run freely again for their release. */
    void destroyService() {
        for (ExoPlayer player : players()) shadowOf(player.getPlaybackLooper()).unPause();
        service.destroy();
        service = null;
    }

    private static ExoPlayer[] players() {
        return new ExoPlayer[] {(ExoPlayer) player(), PlaybackService.playerQueue};
    }

    static Player player() {
        return PlaybackService.session.getPlayer();
    }

    /** Does what the game's scripts do: Init(), a new playlist of the given ids, then Play(t). */
    static void play(int t, String... ids) throws InterruptedException {
        PlaybackService.Init();
        step(100);
        PlaybackService.ClearPlaylist();
        for (String id : ids) PlaybackService.AddPlaylist(id, "Title", "Artist", "ost");
        PlaybackService.Play(t);
        step(300);
    }

    /** Lets ms milliseconds pass in 10 ms steps, running the main looper and both players. */
    static void step(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (ExoPlayer player : players()) {
                shadowOf(player.getPlaybackLooper()).idle();
                shadowOf(Looper.getMainLooper()).idle();
                // Loader threads read the assets in real time: while a player buffers, the clock
                // moves only a millisecond for each few real ones.
                for (int wait = 0; wait < 400 && player.isLoading() && player.getPlaybackState() == Player.STATE_BUFFERING; wait++) {
                    Thread.sleep(5);
                    shadowOf(player.getPlaybackLooper()).idle();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
                }
            }
        }
    }
}
