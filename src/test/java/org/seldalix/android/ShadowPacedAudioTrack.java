package org.seldalix.android;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Test stand-in for the audio device. Robolectric's stock AudioTrack shadow takes a whole file at
 * once and counts it as played, so ExoPlayer would end it at once; this one takes 16-bit PCM only
 * as far as the track's buffer has room and plays it at the sample rate on Robolectric's clock.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long startedAt = -1;

    @Implementation
    protected void native_start() {
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        playedMs = playedFrames() * 1000 / track.getSampleRate();
        startedAt = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer buffer, int position, int sizeInBytes, int format, boolean isBlocking) {
        long queued = super.getPlaybackHeadPosition() - playedFrames();
        int room = (int) Math.max(0, track.getBufferSizeInFrames() - queued) * 2 * track.getChannelCount();
        return super.native_write_native_bytes(buffer, position, Math.min(sizeInBytes, room), format, isBlocking);
    }

    /** Gives no timestamps, so the player follows the playback head. */
    @Implementation
    protected boolean getTimestamp(AudioTimestamp timestamp) {
        return false;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) playedFrames();
    }

    private long playedFrames() {
        long ms = playedMs + (startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt);
        return Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
    }
}
