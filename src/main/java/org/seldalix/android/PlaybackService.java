/*
 * Background music for the game through a Media3 session that plays asset files and loops them at
 * points written into each item's id. The game calls the static methods: Init once to connect a
 * controller and start a 5 ms polling loop on the main looper, then AddPlaylist, Play, SetLoop,
 * SetVolume and Stop. The polling loop publishes isPlaying, seekPosition and currentlyPlaying, and
 * when playback passes the loop point it swaps in a second, already prepared ExoPlayer. The
 * instance methods run the service itself; it builds both players and shares the session and spare
 * player through static fields.
 */
package org.seldalix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class PlaybackService extends MediaSessionService {

    /**
     * Spare player, not attached to the session; while a loop is armed it holds the current item
     * prepared and paused at loopTo, so the swap in Init can start it without a gap.
     */
    static ExoPlayer playerQueue;
    static String currentlyPlaying;
    /**
     * Loop trigger position in milliseconds; -1 (or any negative value) means no loop is armed.
     */
    static long loopFrom;
    /**
     * Position in milliseconds that playback restarts from after the swap; negative disables
     * looping.
     */
    static long loopTo;
    static boolean isPlaying;
    /**
     * Playback position in seconds, refreshed by the polling loop.
     */
    static float seekPosition;
    static ListenableFuture<MediaController> controllerFuture;
    static MediaController mediaController;
    /**
     * Last volume passed to SetVolume, stored once the posted call runs.
     */
    static float lastVolume;
    /**
     * Static copy of the session, so the static polling loop can replace its player.
     */
    static MediaSession session;
    /**
     * Items queued by AddPlaylist; Play hands the whole list to the controller, and playback
     * resumption returns it.
     */
    static List<MediaItem> playlist=new ArrayList<>();
    private MediaSession mediaSession = null;
    /**
     * Asset folder prefix, cached by Prefix once it is non-null.
     */
    static String prefix = null;

    /**
     * Probes the assets to choose the name prefix. Both probes always run, so if both files exist
     * the second wins and the prefix is "". If neither opens, prefix stays null and the next call
     * probes again.
     */
    static String Prefix(){
        if (prefix==null){
            try
            {
                PythonSDLActivity.mActivity.getAssets().open("x-game/x-definitions.rpyc").close();
                prefix="x-";
            }
            catch(Exception e)
            {
                String TAG = "TAG";
                Log.d(TAG,"Exception "+e);
            }
            try
            {
                PythonSDLActivity.mActivity.getAssets().open("game/definitions.rpyc").close();
                prefix="";
            }
            catch(Exception e)
            {
                String TAG = "TAG";
                Log.d(TAG,"Exception "+e);
            }
            if (prefix==null){
                Log.e("python","COULD NOT SET ASSET PREFIX");
            }
        }
        return prefix;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Player that starts out attached to the session; the loop swap later trades it with
        // playerQueue.
        ExoPlayer player =
                new ExoPlayer.Builder(this)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(C.USAGE_MEDIA)
                                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                                        .build(),
                                true)
                        .build();

        // Both players get the same attributes with audio focus handling on, so whichever one ends
        // up in the session behaves alike.
        playerQueue = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                                .build(),
                        true)
                .build();

        // The session is kept both in the instance field used by onGetSession and onDestroy and in
        // the static field used by the loop swap.
        session = (mediaSession = new MediaSession.Builder(this, player)
                .setCallback(new MediaSession.Callback() {
                    @NonNull
                    @Override
                    public MediaSession.ConnectionResult onConnect(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
                        // The system media notification gets the default commands minus every skip
                        // and seek command, so it shows only play/pause; the game's own controller
                        // gets the defaults.
                        if (session.isMediaNotificationController(controller)) {
                            @SuppressLint("UnsafeOptInUsageError")
                            SessionCommands sessionCommands =
                                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                                            .build();
                            @SuppressLint("UnsafeOptInUsageError")
                            Player.Commands playerCommands =
                                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                                            .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                                            .remove(Player.COMMAND_SEEK_TO_NEXT)
                                            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                                            .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                                            .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                                            .build();
                            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                                    .setAvailablePlayerCommands(playerCommands)
                                    .setAvailableSessionCommands(sessionCommands)
                                    .build();
                        }
                        return new MediaSession.ConnectionResult.AcceptedResultBuilder(session).build();
                    }
                    // Resumption answers at once with an already completed future holding the
                    // current playlist.
                    @NonNull
                    @Override
                    public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(@NonNull MediaSession mediaSession, @NonNull MediaSession.ControllerInfo controller) {
                        SettableFuture<MediaSession.MediaItemsWithStartPosition> settable = SettableFuture.create();
                        settable.set(restorePlaylist());
                        return settable;
                    }
                })
                .build());
    }

    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        // The session's current player, which may be either of the two after a loop swap.
        Player player = mediaSession.getPlayer();
        // The service stops only when nothing would keep playing: paused, empty queue or ended.
        // Otherwise music continues after the task is removed.
        if (!player.getPlayWhenReady()
                || player.getMediaItemCount() == 0
                || player.getPlaybackState() == Player.STATE_ENDED) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Releases whichever player the session holds now and the spare, then the session.
        mediaSession.getPlayer().release();
        playerQueue.release();
        mediaSession.release();
        mediaSession = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    /**
     * Passes the live playlist with start index and position unset, leaving the choice to the
     * player.
     */
    static MediaSession.MediaItemsWithStartPosition restorePlaylist() {
        return new MediaSession.MediaItemsWithStartPosition(playlist, /* startIndex= */ C.INDEX_UNSET, /* startPositionMs= */ C.TIME_UNSET);
    }

    public static void AddPlaylist(String id, String name, String artist, String tag){
        String[] idParts = id.split(">");
        String path = idParts[idParts.length - 1];
        String uri="file:///android_asset"+("/game/"+path).replaceAll("/", "/"+Prefix());

        // Artwork file names use capitals for these words, so a tag "ddlc_ost" maps to
        // "DDLC_OST.png" under the prefixed JukeboxImages folder.
        tag = tag.replace("ddlc","DDLC").replace("ost","OST").replace("plus","Plus");
        Log.d("addplaylist", uri+"; "+id+"; "+name+"; "+artist+"; "+tag);

        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(id)
                .setUri(uri)
                .setMediaMetadata(
                        new MediaMetadata.Builder()
                                .setArtist(artist)
                                .setTitle(name)
                                .setArtworkUri(
                                        Uri.parse("file:///android_asset/"+Prefix()+"game/"+Prefix()+"images/"+Prefix()+"LauncherAssets/"+Prefix()+"JukeboxImages/"+Prefix()+tag+".png")
                                ).build()
                )
                .build();

        playlist.add(mediaItem);
    }

    /**
     * Out-of-range indices, including any index when the playlist is empty, stop playback. Nothing
     * happens before Init has delivered a controller.
     */
    public static void Play(int index){
        if (mediaController!=null){
            // Clearing this forces the polling loop to see a change of item and parse the loop
            // points again, even if the same id keeps playing.
            currentlyPlaying=null;

            if (index<0||index>=playlist.size()) Stop();
            else {
                // The controller is only used from main-looper runnables, which also keeps these
                // calls in order with the polling loop.
                Handler handler = new Handler(PythonSDLActivity.mActivity.getMainLooper());
                handler.post(() -> {
                    // When one track is playing and the new single-item playlist has the same file
                    // name, the item is replaced in place, which updates its id and metadata
                    // without restarting the audio.
                    if (mediaController.isPlaying()&&mediaController.getMediaItemCount()==1&&playlist.size()==1&&Objects.equals(mediaController.getCurrentMediaItem().localConfiguration.uri.getLastPathSegment(), playlist.get(0).localConfiguration.uri.getLastPathSegment())) {
                        mediaController.replaceMediaItem(0, playlist.get(0));
                        Log.d("customloop","attempt replace media"+mediaController.getCurrentMediaItem().localConfiguration.uri+"; "+playlist.get(0).localConfiguration.uri);
                    }
                    else {
                        // Otherwise the queue is rebuilt from scratch, starting at index with the
                        // default position, and autoplay is requested.
                        mediaController.stop();
                        mediaController.setMediaItems(playlist, index, /* startPositionMs= */ C.TIME_UNSET);
                        mediaController.prepare();
                        mediaController.setPlayWhenReady(true);
                    }
                });
            }
        }
    }

    /**
     * Parses loop points from the item id, and only under REPEAT_MODE_ONE. Example: id "music>loop
     * 12.5 to 90>bgm/1.ogg" splits into [music, loop, 12.5, to, 90, bgm/1.ogg], so loopFrom=90000
     * and loopTo=12500: on reaching 90 s playback jumps to 12.5 s. If one marker is missing its
     * value stays -1000 and no loop is armed; a non-numeric word after a marker makes parseFloat
     * throw.
     */
    static void CheckAndApplyLoop(MediaItem current){
        // Reset first so an item without markers, or any repeat mode other than one, leaves
        // looping disabled.
        loopFrom=-1;
        loopTo=-1;
        if (mediaController!=null&&current!=null&&mediaController.getRepeatMode()==ExoPlayer.REPEAT_MODE_ONE){
            String id=current.mediaId;
            String modifiedId=id.replace("<"," ").replace(">"," ");
            String[] words= modifiedId.split(" ");
            float loopFromSeconds=-1;
            float loopToSeconds=-1;
            // Stops one short of the end so words[x+1] is always in range.
            for (int x=0;x<words.length-1;x++){
                if (Objects.equals(words[x], "to")) loopFromSeconds=Float.parseFloat(words[x+1]);
                if (Objects.equals(words[x], "loop")) loopToSeconds=Float.parseFloat(words[x+1]);
            }
            loopFrom=(long)(loopFromSeconds*1000);
            loopTo=(long)(loopToSeconds*1000);

            Log.d("customloop", mediaController.getRepeatMode()+"; "+id+"; "+loopFrom+"; "+loopTo);
            // The spare is prepared paused at the restart point, ready for the swap.
            playerQueue.setPlayWhenReady(false);
            playerQueue.setMediaItem(current, loopTo);
            playerQueue.prepare();
        }
    }

    /**
     * Posted to the main looper like every other controller call; does nothing before Init
     * connects.
     */
    public static void Stop(){
        if (mediaController!=null){
            Handler handler = new Handler(PythonSDLActivity.mActivity.getMainLooper());
            handler.post(() -> mediaController.stop());
        }
    }

    public static void SetVolume(float volume){
        if (mediaController!=null){
            Handler handler = new Handler(PythonSDLActivity.mActivity.getMainLooper());
            handler.post(() -> {
                lastVolume=volume;
                mediaController.setVolume(volume);
            });
        }
    }

    /**
     * Takes a Player.REPEAT_MODE_* value. Loop points are only recomputed when the polled item id
     * changes, so switching to repeat-one mid-track arms a loop only after the next Play or item
     * change.
     */
    public static void SetLoop(int repeatMode){
        if (mediaController!=null){
            Handler handler = new Handler(PythonSDLActivity.mActivity.getMainLooper());
            handler.post(() -> {
                mediaController.setRepeatMode(repeatMode);
            });
        }
    }

    /**
     * Runs once; later calls see controllerFuture set and return. The direct executor runs the
     * listener on whichever thread completes the future, so get() there returns without waiting.
     */
    public static void Init(){
        if (controllerFuture==null){
            Activity activity=PythonSDLActivity.mActivity;
            SessionToken sessionToken=
                    new SessionToken(activity, new ComponentName(activity, PlaybackService.class));
            controllerFuture =
                    new MediaController.Builder(activity, sessionToken)
                            .buildAsync();
            controllerFuture.addListener(() -> {
                try {
                    mediaController = controllerFuture.get();

                    Handler mainHandler = new Handler(PythonSDLActivity.mActivity.getMainLooper());
                    // Self-reposting poll that every 5 ms mirrors the controller's state into the
                    // static fields and performs the loop swap.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaController!=null) {
                                isPlaying=mediaController.isPlaying()||mediaController.isLoading();
                                seekPosition=((float)mediaController.getCurrentPosition())/1000;
                                String currentlyPlayingNew = currentlyPlaying;
                                // While loading, the previous id is kept, so a buffering moment is
                                // not mistaken for a change of item.
                                if (!mediaController.isLoading()){
                                    if (mediaController.getCurrentMediaItem()!=null) currentlyPlayingNew=mediaController.getCurrentMediaItem().mediaId;
                                    else currentlyPlayingNew=null;
                                }
                                if (!Objects.equals(currentlyPlayingNew, currentlyPlaying)){
                                    CheckAndApplyLoop(mediaController.getCurrentMediaItem());
                                }
                                currentlyPlaying=currentlyPlayingNew;

                                // The swap needs an armed loop, active playback and a position at
                                // or past loopFrom; with loopFrom=90000 it fires on the first poll
                                // at or after 90 s.
                                if (mediaController.getCurrentMediaItem()!=null&&loopFrom>=0&&loopTo>=0&&mediaController.isPlaying()&&seekPosition*1000>=loopFrom){
                                    // Swap in the preloaded player positioned at the loop start, then preload the old one again
                                    Player outgoingPlayer = session.getPlayer();
                                    outgoingPlayer.stop();
                                    // The spare takes over the game's volume and repeat mode.
                                    playerQueue.setVolume(outgoingPlayer.getVolume());
                                    playerQueue.setRepeatMode(outgoingPlayer.getRepeatMode());
                                    // Giving the session the spare makes the connected controller
                                    // and notification drive it from now on.
                                    session.setPlayer(playerQueue);
                                    playerQueue.setPlayWhenReady(true);
                                    playerQueue.play();
                                    // The outgoing player becomes the new spare and is prepared at
                                    // loopTo again, so the next pass through loopFrom can swap
                                    // back.
                                    playerQueue = (ExoPlayer)outgoingPlayer;
                                    playerQueue.setPlayWhenReady(false);
                                    playerQueue.setMediaItem(mediaController.getCurrentMediaItem(), loopTo);
                                    playerQueue.prepare();
                                    Log.d("customloop", "looping to "+loopTo);
                                }

                                mainHandler.postDelayed(this, 5);
                            }
                        }
                    });
                } catch (ExecutionException | InterruptedException e) {
                    // Connection failure is rethrown unchecked on the thread that completed the
                    // future.
                    throw new RuntimeException(e);
                }
            }, MoreExecutors.directExecutor());
        }
    }

    /**
     * Empties the stored list only; the controller keeps its queue until the next Play.
     */
    public static void ClearPlaylist(){
        playlist.clear();
    }

    /**
     * Copies an image asset into the shared DCIM collection. The row is inserted as pending,
     * filled in 1 KB chunks, then marked not pending so other apps can see it.
     */
    public static void DownloadPhoto(String file, String title, String desc) {
        try {
            Uri imageUri = null;
            ContentResolver resolver = null;
            ContentValues contentValues = new ContentValues();
            long dateTake = System.currentTimeMillis();
            contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, dateTake);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            contentValues.put(MediaStore.MediaColumns.TITLE, title);
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".png");
            contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, desc);

            // Each folder level gets the prefix: file "cg/a" with prefix "x-" opens
            // "x-game/x-images/x-cg/x-a.png".
            String fileName=Prefix()+"game/images/"+file;
            fileName=fileName.replace("/","/"+Prefix());
            fileName=fileName+".png";

            resolver = PythonSDLActivity.mActivity.getContentResolver();
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Log.d("downloadphoto", "push content "+fileName);
            Log.d("downloadphoto", Build.VERSION.SDK_INT+"; "+Build.VERSION_CODES.Q);

            try (InputStream input = PythonSDLActivity.mActivity.getAssets().open(fileName)) {
                Log.d("downloadphoto", "fd: "+input+"; "+input.available());
                try (OutputStream output = resolver.openOutputStream(imageUri)) {
                    Log.d("downloadphoto", "fo: "+imageUri+"; "+output);
                    int bytesWritten = 0;
                    int chunks = 0;
                    byte[] buf = new byte[1024];
                    int read;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((read = input.read(buf))>0) {
                        output.write(buf, 0, read);
                        bytesWritten += read;
                        chunks += 1;
                    }
                    Log.d("downloadphoto", "writing bytes: "+bytesWritten+"; "+chunks);
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                    resolver.update(imageUri, contentValues, null, null);
                    resolver.canonicalize(imageUri);
                }
            } catch (Exception e){
                Log.e("downloadphoto", String.valueOf(e));
                // A failed copy deletes the pending row so no half-written entry stays in the
                // gallery.
                if (imageUri!=null) resolver.delete(imageUri, null, null);
            }
        }
        catch (Exception e){
            Log.e("downloadphoto", String.valueOf(e));
        }
    }

    public static String CurrentlyPlaying(){
        return currentlyPlaying;
    }

    public static boolean IsPlaying(){
        return isPlaying;
    }

    /**
     * Reports 0 while nothing is playing or loading, whatever position was last polled.
     */
    public static float SeekPosition(){
        return isPlaying?seekPosition:0;
    }

}
