/*
 * Drives PlaybackService's static calls the way the game's scripts do, then reads the outcome back
 * from the session's player, the service's static fields and its status calls. Time moves only
 * when a test calls step() or play(). These run the main looper and both players' loopers in 10 ms
 * slices on Robolectric's clock, so each check on position, state or connection comes after such a
 * step. Loop points travel inside the media id as a "<loop from to to>" tag in seconds, while
 * positions are read in milliseconds.
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import org.junit.Test;

/** The jukebox calls that the game's scripts make, through the app as it is joined. */
public class JukeboxTest extends AppHost {

    /**
     * Plays for ms milliseconds, checking at each step that playback has not passed loopFrom and
     * that the session's player keeps the game's volume and repeat mode.
     */
    private static void assertLoopsUntil(long loopFrom, long ms) throws InterruptedException {
        // Checks after every 10 ms step rather than once at the end, so a single pass beyond the
        // loop end fails even if playback jumps back later.
        for (long t = 0; t < ms; t += 10) {
            step(10);
            // Allows 50 ms of slack: with loopFrom 1000 a position of 1050 passes and 1060 fails.
            assertTrue(player().getCurrentPosition() <= loopFrom + 50);
            assertEquals(0.5f, player().getVolume(), 0);
            assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
        }
        assertTrue(PlaybackService.IsPlaying());
    }

    @Test
    public void initConnectsToTheServiceOnce() throws InterruptedException {
        PlaybackService.Init();
        step(100);
        assertTrue(PlaybackService.mediaController.isConnected());
        assertNotSame(player(), PlaybackService.playerQueue);
        Object future = PlaybackService.controllerFuture;
        // A second Init() keeps the same future, so the existing connection is reused rather than
        // built again.
        PlaybackService.Init();
        assertSame(future, PlaybackService.controllerFuture);
    }

    @Test
    public void playlistItemsTakeTheirAssetAndArtworkUnderThePrefix() {
        assertEquals("", PlaybackService.Prefix());
        PlaybackService.AddPlaylist("<loop 1 to 2>bgm/a.wav", "Title", "Artist", "ddlc ost plus");
        MediaItem item = PlaybackService.playlist.get(0);
        // The loop tag stays in mediaId, yet the asset uri below is built only from the path after
        // it.
        assertEquals("<loop 1 to 2>bgm/a.wav", item.mediaId);
        assertEquals("Title", item.mediaMetadata.title.toString());
        assertEquals("Artist", item.mediaMetadata.artist.toString());
        assertEquals("file:///android_asset/game/bgm/a.wav", item.localConfiguration.uri.toString());
        assertEquals("file:///android_asset/game/images/LauncherAssets/JukeboxImages/DDLC OST Plus.png",
                item.mediaMetadata.artworkUri.toString());

        // The prefix goes before every path segment, so game, bgm and a.wav become x-game, x-bgm
        // and x-a.wav, and likewise each artwork folder and file.
        PlaybackService.prefix = "x-";
        PlaybackService.AddPlaylist("bgm/a.wav", "Title", "Artist", "ost");
        item = PlaybackService.playlist.get(1);
        assertEquals("file:///android_asset/x-game/x-bgm/x-a.wav", item.localConfiguration.uri.toString());
        assertEquals("file:///android_asset/x-game/x-images/x-LauncherAssets/x-JukeboxImages/x-OST.png",
                item.mediaMetadata.artworkUri.toString());

        PlaybackService.ClearPlaylist();
        assertTrue(PlaybackService.playlist.isEmpty());
    }

    @Test
    public void playStartsTheChosenItemStopsOutOfRangeAndReplacesTheSameFileInPlace() throws InterruptedException {
        play(1, "bgm/a.wav", "bgm/b.wav");
        assertEquals("bgm/b.wav", player().getCurrentMediaItem().mediaId);
        assertTrue(player().isPlaying());
        // Index 2 is past the end of a two-item playlist and leaves the player idle instead of
        // playing.
        PlaybackService.Play(2);
        step(100);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());

        play(0, "bgm/a.wav");
        step(700);
        // After about a second of a.wav, the same file with a loop tag keeps its position at 900
        // ms or more, so the item is replaced without starting over.
        play(0, "<loop 0 to 2.5>bgm/a.wav");
        assertEquals("<loop 0 to 2.5>bgm/a.wav", player().getCurrentMediaItem().mediaId);
        assertTrue(player().getCurrentPosition() >= 900);
    }

    @Test
    public void stopVolumeAndLoopReachTheSessionPlayer() throws InterruptedException {
        play(0, "bgm/a.wav");
        PlaybackService.SetVolume(0.5f);
        PlaybackService.SetLoop(Player.REPEAT_MODE_ONE);
        step(50);
        assertEquals(0.5f, player().getVolume(), 0);
        assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
        PlaybackService.Stop();
        step(50);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test
    public void statusFollowsPlayback() throws InterruptedException {
        play(0, "bgm/a.wav");
        assertEquals("bgm/a.wav", PlaybackService.CurrentlyPlaying());
        assertTrue(PlaybackService.IsPlaying());
        float position = PlaybackService.SeekPosition();
        step(500);
        // SeekPosition() counts seconds: 500 ms of clock moves it by 0.5, within 0.05.
        assertEquals(position + 0.5f, PlaybackService.SeekPosition(), 0.05f);
        PlaybackService.Stop();
        step(50);
        assertFalse(PlaybackService.IsPlaying());
        assertEquals(0, PlaybackService.SeekPosition(), 0);
    }

    @Test
    public void loopPointsJumpBackOnlyInRepeatOneModeAndKeepVolumeAndRepeatMode() throws InterruptedException {
        play(0, "<loop 0.5 to 1.0>bgm/a.wav");
        step(1200);
        // Without repeat-one the loop end of 1.0 s is ignored, and playback runs past 1200 ms.
        assertTrue(player().getCurrentPosition() > 1200);

        PlaybackService.SetVolume(0.5f);
        PlaybackService.SetLoop(Player.REPEAT_MODE_ONE);
        PlaybackService.Play(0);
        step(100);
        // 1000 is the loop end, 1.0 s, in milliseconds.
        assertLoopsUntil(1000, 3000);

        // A new playlist keeps the volume and repeat mode set before it, which assertLoopsUntil
        // checks again; 600 is the loop end of 0.6 s.
        play(0, "<loop 0.2 to 0.6>bgm/b.wav");
        assertLoopsUntil(600, 1500);
    }
}
