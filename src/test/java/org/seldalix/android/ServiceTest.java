/*
 * Checks the app as the launcher and the system see it. This covers the activity's manifest entry
 * and resource ids, and DownloadPhoto's path through MediaStore of insert, copy and then clearing
 * the pending flag. It also covers the commands the session grants a notification controller
 * compared with the game's own controller, a controller's play() on an empty session, and the
 * service's handling of task removal and destroy. The media tests move time with step() because
 * AppHost keeps the players' loopers paused. The last test feeds the
 * Trace$$ExternalSyntheticApiModelOutline0.m overloads fixed inputs and compares the results, with
 * a three-byte MediaParser.InputReader as one data source.
 */
package org.seldalix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import com.google.common.util.concurrent.ListenableFuture;
import com.talsatro.dokidokiliteratureclub.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/** The app's start, the gallery save, the session's policy, the service's lifecycle and the tracing helpers. */
public class ServiceTest extends AppHost {

    @Test
    public void theLauncherStartsTheActivityWithTheAppsLabelIconThemeAndResourceIds() throws Exception {
        // mActivity was set by onCreate when AppHost launched the activity.
        PythonSDLActivity activity = PythonSDLActivity.mActivity;
        PackageManager packages = activity.getPackageManager();
        assertEquals(activity.getComponentName(), packages.getLaunchIntentForPackage(activity.getPackageName()).getComponent());
        ActivityInfo info = packages.getActivityInfo(activity.getComponentName(), 0);
        assertEquals(activity.getString(R.string.app_name), info.loadLabel(packages).toString());
        assertEquals(R.mipmap.icon, info.getIconResource());
        assertEquals(R.style.AppTheme, info.getThemeResource());
        // Reflects over every nested R class and reads each field as an id; the resources must map
        // that id back to the same entry name, so generated ids and resource names stay in step.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field id : type.getFields()) {
                assertEquals(id.getName(), activity.getResources().getResourceEntryName(id.getInt(null)));
            }
        }
    }

    @Test
    public void downloadPhotoCopiesTheAssetIntoAPendingEntryAndDropsAFailedOne() throws Exception {
        ShadowContentResolver resolver = shadowOf(PythonSDLActivity.mActivity.getContentResolver());
        // The test expects the first insert to get id 1 under the images table, so this registered
        // stream receives the copied bytes.
        Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        resolver.registerOutputStream(entry, copy);

        // The name cg/a resolves to the asset game/images/cg/a.png, which the copy is compared
        // against below.
        PlaybackService.DownloadPhoto("cg/a", "Title", "Description");
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        // The entry starts out pending, and only the update made after the copy clears the flag.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("Title", inserted.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Title.png", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Description", inserted.getAsString(MediaStore.Images.ImageColumns.DESCRIPTION));
        assertEquals("image/png", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DCIM, inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        try (InputStream asset = PythonSDLActivity.mActivity.getAssets().open("game/images/cg/a.png")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
        assertEquals(entry, resolver.getUpdateStatements().get(0).getUri());
        assertFalse(resolver.getUpdateStatements().get(0).getContentValues().getAsBoolean(MediaStore.MediaColumns.IS_PENDING));

        // A missing asset still inserts an entry, id 2, which is then deleted, while the saved id
        // 1 entry is kept.
        PlaybackService.DownloadPhoto("cg/missing", "Missing", "");
        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), resolver.getDeletedUris().get(0));
        assertEquals(1, resolver.getDeletedUris().size());
    }

    @Test
    public void theNotificationControllerGetsNoSkipOrSeekCommands() throws Exception {
        play(0, "bgm/a.wav", "bgm/b.wav");
        // Repeating the list makes every skip and seek command available to the player.
        PlaybackService.SetLoop(Player.REPEAT_MODE_ALL);
        Context context = PythonSDLActivity.mActivity;
        Bundle hints = new Bundle();
        // This hint makes the session treat the new controller as its notification's controller.
        hints.putBoolean(MediaController.KEY_MEDIA_NOTIFICATION_CONTROLLER_FLAG, true);
        ListenableFuture<MediaController> future = new MediaController.Builder(
                context, new SessionToken(context, new ComponentName(context, PlaybackService.class)))
                .setConnectionHints(hints).buildAsync();
        step(100);
        MediaController notification = future.get();
        for (int command : new int[] {Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM}) {
            // Each skip and seek command is withheld from the notification yet offered to the
            // game's controller.
            assertFalse(notification.isCommandAvailable(command));
            assertTrue(PlaybackService.mediaController.isCommandAvailable(command));
        }
        // Play and pause still reach the notification.
        assertTrue(notification.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));
        notification.release();
    }

    @Test
    public void aPlayRequestOnAnEmptySessionRestoresThePlaylist() throws InterruptedException {
        PlaybackService.Init();
        step(100);
        PlaybackService.AddPlaylist("bgm/a.wav", "A", "Artist", "ost");
        PlaybackService.AddPlaylist("bgm/b.wav", "B", "Artist", "ost");
        // The session player holds no items yet; play() from a controller makes the service load
        // the static playlist in order and start it.
        PlaybackService.mediaController.play();
        step(300);
        assertEquals(2, player().getMediaItemCount());
        assertEquals("bgm/b.wav", player().getMediaItemAt(1).mediaId);
        assertTrue(player().isPlaying());
    }

    @Test
    public void removingTheTaskStopsTheServiceOnlyWhenNothingPlaysAndDestroyReleasesAll() throws InterruptedException {
        play(0, "bgm/a.wav", "bgm/b.wav");
        // Removing the task while music plays leaves the service running; after a pause the same
        // call stops it.
        service.get().onTaskRemoved(null);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        PlaybackService.mediaController.pause();
        step(50);
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        ExoPlayer sessionPlayer = (ExoPlayer) player();
        ExoPlayer spare = PlaybackService.playerQueue;
        // destroyService() unpauses the players' loopers first, so both releases can finish.
        destroyService();
        assertTrue(sessionPlayer.isReleased());
        assertTrue(spare.isReleased());
        // Idling the main looper delivers the end of the session to the game's controller.
        shadowOf(PythonSDLActivity.mActivity.getMainLooper()).idle();
        assertFalse(PlaybackService.mediaController.isConnected());
    }

    @Test
    public void tracingHelpersDoWhatTheyName() throws Exception {
        assertNull(Trace$$ExternalSyntheticApiModelOutline0.m((Object) null));
        assertThrows(ClassCastException.class, () -> Trace$$ExternalSyntheticApiModelOutline0.m((Object) "reader"));

        byte[] data = {1, 2, 3};
        // Serves data in chunks of at most readLength bytes and returns -1 once all three bytes
        // are read.
        MediaParser.InputReader reader = new MediaParser.InputReader() {
            int position;

            @Override
            public int read(byte[] buffer, int offset, int readLength) {
                if (position == data.length) return -1;
                int count = Math.min(readLength, data.length - position);
                System.arraycopy(data, position, buffer, offset, count);
                position += count;
                return count;
            }

            @Override
            public long getPosition() {
                return position;
            }

            @Override
            public long getLength() {
                return data.length;
            }
        };
        byte[] buffer = new byte[4];
        // Reading into offset 1 leaves buffer[0] at zero, so the buffer becomes 0, 1, 2, 3; a
        // second read finds the reader at its end and gets -1.
        assertEquals(3, Trace$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 1, 3));
        assertArrayEquals(new byte[] {0, 1, 2, 3}, buffer);
        assertEquals(-1, Trace$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 0, 4));

        ClassLoader parent = getClass().getClassLoader();
        assertSame(parent, Trace$$ExternalSyntheticApiModelOutline0.m("x.apk", parent).getParent());
        assertEquals("cache", Trace$$ExternalSyntheticApiModelOutline0.m("cache").getFile());

        Trace$$ExternalSyntheticApiModelOutline0.m(service.get(), Service.STOP_FOREGROUND_REMOVE);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }
}
