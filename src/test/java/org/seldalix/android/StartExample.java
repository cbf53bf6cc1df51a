package org.seldalix.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The README's start: with the app launched and the service bound, it does what the game's
 * scripts do on the example assets and prints the jukebox status as the clock runs.
 */
public class StartExample extends AppHost {

    @Test
    public void start() throws InterruptedException {
        PlaybackService.Init();
        step(100);
        PlaybackService.AddPlaylist("bgm/a.wav", "Track A", "Example", "ost");
        PlaybackService.AddPlaylist("bgm/b.wav", "Track B", "Example", "ost");
        PlaybackService.Play(0);
        for (int i = 1; i <= 5; i++) {
            step(500);
            System.out.printf("%.1f s: CurrentlyPlaying()=%s IsPlaying()=%s SeekPosition()=%.2f%n",
                    i * 0.5, PlaybackService.CurrentlyPlaying(), PlaybackService.IsPlaying(), PlaybackService.SeekPosition());
        }
        assertTrue(PlaybackService.IsPlaying());
    }
}
