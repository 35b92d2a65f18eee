/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action to loadPlaylist, to the inline expansion path or to savePlaylist. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static status queries
 * work without a service instance. The static current playlist is shared with the rest of the
 * package: load and expand replace it before broadcasting, while save and expand read from it.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * volatile fields.
 */
package com.alnedor.femionewimboutawezana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588638916_bace6f6cd9_PlaylistManager extends IntentService {

   private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1588638916_bace6f6cd9.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1588638916_bace6f6cd9.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1588638916_bace6f6cd9.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1588638916_bace6f6cd9.PlaylistManager.action.CANCEL";

   /**
    * Every outcome broadcast uses one of these actions, all sharing this prefix, and is sent
    * through LocalBroadcastManager, so only receivers in this process see it.
    */
   private static final String ACTION_BROADCAST = "com.example.audioplayer.Audioplayer_1588638916_bace6f6cd9.PlaylistManager.broadcast";
   private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
   private static final String ACTION_ERROR = ACTION_BROADCAST + ".ERROR";

   private static final String EXTRA_BASE = "com.example.audioplayer.PlaylistManager.extra";
   private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
   private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

   private static final String PREFERENCES_STATUS_KEY = "STATUS";

   private static String getPreferencesBaseName() {
      return "com.example.audioplayer.Audioplayer_1588638916_bace6f6cd9.";
   }

   private static String getPreferencesName() {
      return getPreferencesBaseName() + "PlaylistManager";
   }

   public static String getActionPrefix() {
      return "com.example.audioplayer.Audioplayer_1588638916_bace6f6cd9.PlaylistManager.";
   }

   /**
    * Held statically so it outlives each short-lived service instance; within this class it is
    * replaced only by sendSuccessMessage and broadcastPlaylistExpanded.
    */
   private static Playlist currentPlaylist = null;

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * These are volatile because onStartCommand and onDestroy write them on the main thread while
    * onHandleIntent reads them on the worker thread.
    */
   private volatile boolean cancelled = false;
   private volatile Playlist.FileHandler playlistStore;
   private volatile Playlist.Builder expander;

   /**
    * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the name last written
    * by storeStatus, converted back to the enum.
    */
   static PlaylistStatus readStoredStatus(final ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(
         getPreferencesName(), Context.MODE_PRIVATE);
      if (settings != null && settings.contains(PREFERENCES_STATUS_KEY)) {
         final String statusString = settings.getString(PREFERENCES_STATUS_KEY,
            status.name());
         status = PlaylistStatus.valueOf(statusString);
      }
      return status;
   }

   static boolean isExpanding(final ContextWrapper context) {
      return readStoredStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStoredStatus(context);
      return status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts here as it does for loading, because an expansion replaces the current
    * playlist and may go on to save it.
    */
   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStoredStatus(context);
      return status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Mirrors the last value passed to setStatus; the error broadcasts copy its name into
    * EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Passing 0 for the maximum age makes loadPlaylist skip its age check, so a stored playlist is
    * accepted whatever its timestamp; the one-day default in onHandleIntent applies only when this
    * extra is absent.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent playlistRetrieverIntent = new Intent(ACTION_LOAD, null,
         context, Audioplayer_1588638916_bace6f6cd9_PlaylistManager.class);
      playlistRetrieverIntent.putExtra(EXTRA_FILENAME, filename);
      playlistRetrieverIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
         0L);
      return playlistRetrieverIntent;
   }

   // default constructor called by system
   public Audioplayer_1588638916_bace6f6cd9_PlaylistManager() {
      super("Audioplayer_1588638916_bace6f6cd9_PlaylistManager");
   }

   private LocalBroadcastManager broadcastManager;

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager
         .getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is left alone when the service is destroyed, but a pending or running load
      // is marked cancelled and an unfinished expansion is stopped.
      if (status != PlaylistStatus.SAVING && playlistStore != null
         && (playlistStore.isPending() || playlistStore.isRunning())) {
         playlistStore.state = Playlist.FileHandler.State.CANCELLED;
      }
      if (expander != null
         && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         // Every branch sets an in-progress status first, so other components polling
         // readStoredStatus see the work before it finishes.
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillisecs = intent
               .getLongExtra(
                  EXTRA_MAX_AGE_MILLISECS,
                  86400000L);
            // A null or empty filename fails at once as ERROR_LOADING, and no file access is
            // attempted.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               final Playlist playlist = loadPlaylist(filename,
                  maxAgeMillisecs);
               // A cancel seen by any route wins over a returned playlist, so the load is reported
               // as CANCELLED_LOADING even if a playlist was built.
               if (cancelled
                  || playlistStore != null
                  && playlistStore.isCancelled()
                  || expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  sendSuccessMessage(playlist, filename);
               } else {
                  sendErrorMessage(filename);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            String playlistId = null;
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist originalPlaylist = getCurrentPlaylist();
            if (originalPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else {
               playlistId = originalPlaylist.id;
               final int filesResId = intent.getIntExtra(
                  EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(
                  EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // When no filename extra is given, filename is null, and !"".equals(null) is true,
               // so the boolean extra decides; savePlaylist then rejects the null name and reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               final Playlist playlist;
               // Checked before any resources are read, so a cancel that arrived earlier skips the
               // expansion work entirely.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null,
                     originalPlaylist.id);
                  return;
               } else if (originalPlaylist == null) {
                  playlist = null;
               } else {
                  final Resources resources = getResources();
                  if (resources == null) {
                     playlist = null;
                  } else {
                     expander = new Playlist.Builder(originalPlaylist.id,
                        originalPlaylist.title);
                     if (expander == null) {
                        playlist = null;
                     } else {
                        final String[] files = resources
                           .getStringArray(filesResId);
                        final String[] titles = resources
                           .getStringArray(titlesResId);
                        final String[] descriptions = resources
                           .getStringArray(descriptionsResId);
                        final String[] trackTypes = resources
                           .getStringArray(trackTypesResId);
                        // The expanded playlist keeps the original's id, title and descriptive
                        // fields; only the track list comes from the four string-array resources.
                        expander.description = originalPlaylist.description;
                        expander.artist = originalPlaylist.artist;
                        expander.genre = originalPlaylist.genre;
                        expander.artwork = originalPlaylist.artwork;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                           .build();
                     }
                  }
               }
               // The builder's own cancellation is checked after build, because onStartCommand or
               // onDestroy may cancel it while tracks are being added.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService plays on from the expanded playlist before the broadcast swaps the
                  // current playlist to it.
                  AudioService.onPlaylistExpanded(playlist);
                  broadcastPlaylistExpanded(playlist);
                  // Saving comes after the broadcast, so the file holds the same expanded playlist
                  // that is now current.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If no playlist has been loaded or expanded yet, savePlaylist receives null and
            // reports ERROR_SAVING.
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the intent arrives, not after earlier queued work, so
      // it can flag and stop the job that is currently running.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (playlistStore != null) {
            playlistStore.state = Playlist.FileHandler.State.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         stopSelf();
      }
      // The cancel intent is still queued by the superclass; when it reaches onHandleIntent, that
      // branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * The field is updated before the preferences, so a broadcast sent right afterwards carries the
    * new status.
    */
   private void setStatus(final PlaylistStatus newStatus) {
      status = newStatus;
      storeStatus(PREFERENCES_STATUS_KEY, newStatus);
   }

   private void storeStatus(final String preferencesKey,
      final PlaylistStatus status) {
      SharedPreferences settings = getSharedPreferences(getPreferencesName(),
         Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(preferencesKey, status.name());
            // commit writes synchronously, so a readStoredStatus call made right after setStatus
            // returns sees the new value.
            editor.commit();
         }
      }
   }

   private void sendSuccessMessage(final Playlist playlist,
      final String filename) {
      if (playlist == null) {
         return;
      }
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // The current playlist is replaced before the broadcast goes out, so receivers calling
      // getCurrentPlaylist get the newly loaded one.
      setCurrentPlaylist(playlist);
      broadcastIntent.putExtra(EXTRA_FILENAME,
         filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
         playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastPlaylistExpanded(final Playlist playlist) {
      if (playlist == null) {
         return;
      }
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      setCurrentPlaylist(playlist);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
         playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void sendErrorMessage(final String filename) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name tells receivers why no playlist came back, for example STALE, NOT_FOUND or
      // ERROR_LOADING, as set in loadPlaylist.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private Playlist loadPlaylist(final String filename,
      final long maxAgeMillisecs) {
      Playlist playlist = null;
      playlistStore = new Playlist.FileHandler();
      if (playlistStore != null) {
         try {
            // The time is taken before loading, so the age measures how old the stored playlist
            // was when this request started.
            final long currentTimeMillisecs = System.currentTimeMillis();

            playlistStore.load(this, filename);

            if (!playlistStore.isCancelled()
               && !playlistStore.isFailed()) {
               final long savedPlaylistAgeMillisecs = currentTimeMillisecs
                  - playlistStore.timestamp;
               // With the one-day default of 86400000, a playlist stamped 100000000 ms before now
               // is STALE; a timestamp later than now gives a negative age and is also STALE, and
               // in both cases null is returned.
               if (maxAgeMillisecs > 0
                  && (savedPlaylistAgeMillisecs < 0 || savedPlaylistAgeMillisecs > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = playlistStore.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         // SAVING is set again here because after an expansion the status is EXPANDED; onDestroy
         // relies on SAVING to leave this store running.
         setStatus(PlaylistStatus.SAVING);
         playlistStore = new Playlist.FileHandler(playlist);
         if (playlistStore != null) {
            try {
               playlistStore.save(this, filename);

               setStatus(PlaylistStatus.SAVED);

               broadcastPlaylistSaved(filename);
            } catch (IOException e) {
               setStatus(PlaylistStatus.ERROR_SAVING);
               e.printStackTrace();
               broadcastError(filename, null);
            }
         }
      }
   }

   private void broadcastPlaylistSaved(final String filename) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastError(final String filename, final String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Callers set the error status before calling, so EXTRA_STATUS names the specific failure or
      // cancellation; the filename and playlist id are added only when known.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
