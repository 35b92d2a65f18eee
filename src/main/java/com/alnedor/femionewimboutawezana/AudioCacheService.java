package com.alnedor.femionewimboutawezana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi
{
	static final String PREFERENCES_NAME = "AudioCacheService";

	static final String DOWNLOAD_PROGRESS_BYTES_EXTRA = "com.example.audioplayer.extra.PROGRESS_BYTES";
	static final String DOWNLOAD_TOTAL_BYTES_EXTRA = "com.example.audioplayer.extra.TOTAL_BYTES";

	public static final String ACTION_SET_ITEM = "com.example.audioplayer.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.example.audioplayer.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.example.audioplayer.AudioCache.action.LOAD_CACHE";
	public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.example.audioplayer.extra.AUDIO_CACHE_FILENAME";
	public static final String MERGE_AND_DELETE_EXTRA = "com.example.audioplayer.extra.MERGE_AND_DELETE";

	public static final String ACTION_START = "com.example.audioplayer.AudioCache.action.START";

	private static final String NOT_FOUND_PREFS_PREFIX = "notfound_";

	// Loaded cache maps by cache file name.
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Size argument of every AudioCacheMap created by this service.
	 */
	static int defaultCacheSize() { return 1024; }

	private String currentCacheName = "";
	private String saverFileName;
	private String pendingLoadName = "";
	private String loaderFileName;

	private int foregroundCount;
	private Set<String> pendingDownloads;

	/**
	 * Must stay declared above the cache field. Fields initialize in textual order, so a map built
	 * earlier would get a null removal listener.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
	    {
		@Override public final void onRemoved(String from_uri, String to_path, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(from_uri, to_path);
			else
				broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
		}
	    };

	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removalListener);

	private long lastChangeTime;
	private long lastSaveTime;

	private StatusListener statusListener;
	private StatusListener internalStatusListener = new StatusListener()
	    {
		@Override public final void onStatusChanged(String key, CacheItem.Status status)
		{
			// Every status change stamps lastChangeTime, which keeps hasChanges() true until a
			// SAVED broadcast for saverFileName moves lastSaveTime past it.
			lastChangeTime = System.currentTimeMillis();

			// Broadcast.
			{
				// Create an intent that represents the action to perform.
				Intent intent = new Intent();

				// Specify the action being performed.
				intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");

				// Indicate the service category.
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
				intent.putExtra("com.example.audioplayer.extra.FILE", key);

				// broadcast the intent
				localBroadcastManager.sendBroadcast(intent);
			}

			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	    };

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
			// A null or absent cache name never matches, so such broadcasts count only when the
			// active map contains the item.
			boolean currentCache = (audioCacheName != null && audioCacheName.equals(currentCacheName));

			// This test is a plain if, outside the else-if chain below. The action strings differ,
			// so at most one branch runs per broadcast.
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (currentCache || cache.containsItem(from_uri))
					{
						String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

						// Marking the key pending here too lets the later DOWNLOADED, CANCELLED or
						// ERROR broadcast find it with isPending. The set ignores a key already
						// added by download().
						cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);

						addPendingDownload(from_uri);

						// Create an intent that represents the action to perform.
						Intent broadcastIntent = new Intent();

						// Specify the action being performed.
						broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");

						// Indicate the service category.
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
						broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", to_path);

						// broadcast the intent
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (currentCache || cache.containsItem(from_uri))
					{
						String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

						// Pin the downloaded item to keep it and add to cache.
						cache.setPinned(from_uri, true);
						cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

						// If the request came with the autoplay flag, start the intent.
						if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false))
						{
							// Get the pending intent and start it.
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								// A cancelled PendingIntent throws CanceledException. It is
								// ignored, so the download still completes without playback.
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Decided before the key leaves pendingDownloads below, because isPending
						// would return false after the removal and foregroundCount would not be
						// lowered.
						boolean wasInForeground = false;

						// Check if the item is part of the current cache.
						if (currentCache || isPending(from_uri))
						{
							wasInForeground = true;
						}

						// An emptied set is dropped to null; isPending and addPendingDownload both
						// accept null.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(from_uri, to_path);

						// foregroundCount rises once per download that download() starts and
						// falls once per finished, cancelled or failed download. At zero it is
						// clamped, pending changes are saved and the notification is removed.
						if (wasInForeground)
						{
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If the file was downloaded for an inactive cache, send intent to AudioCacheUpdater
					// to store the downloaded item in that cache.
					if (!currentCache)
					{
						String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

						if (audioCacheName != null && !audioCacheName.isEmpty() &&
							from_uri != null && !from_uri.isEmpty() &&
							to_path != null && !to_path.isEmpty())
						{
							// All extras of the downloader broadcast, including the autoplay ones,
							// are copied first. The cache name, key and path are then set under
							// the updater's own extra names.
							Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
																							  AudioCacheUpdater.class);

							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA, audioCacheName);
							updaterIntent.putExtra("com.example.audioplayer.extra.KEY", from_uri);
							updaterIntent.putExtra("com.example.audioplayer.extra.PATH", to_path);

							// Start the updater as a foreground service.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (currentCache || cache.containsItem(from_uri))
					{
						// generate download progress status message and notify it in the status bar
						long progress = intent.getLongExtra(DOWNLOAD_PROGRESS_BYTES_EXTRA, 0);
						long total = intent.getLongExtra(DOWNLOAD_TOTAL_BYTES_EXTRA, 0);
						String destination_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						String fileName = destination_path != null ? getFileName(destination_path) : "";
						Notification notification = getNotificationBuilder().setContentText(fileName)
													.setProgress((int) total, (int) progress, false).build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification in place instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (currentCache || cache.containsItem(from_uri))
					{
						cache.setStatus(from_uri, CacheItem.Status.CANCELLED);

						// As in the DOWNLOADED branch, only the current cache or a pending key
						// lowers the count.
						if (currentCache || isPending(from_uri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (currentCache || cache.containsItem(from_uri))
					{
						cache.setStatus(from_uri, CacheItem.Status.ERROR);

						String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
						// Without a message, broadcastError sends ERROR with an empty FILE extra.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// Create an intent that represents the action to perform.
							Intent broadcastIntent = new Intent();

							// Specify the action being performed.
							broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");

							// Indicate the service category.
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", errorMessage);

							// broadcast the intent
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
							broadcastError();

						if (currentCache || isPending(from_uri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles results of AudioCacheUpdater. DOWNLOADED is broadcast either way, but only keys
	 * still pending lower foregroundCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String key_path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

					if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false))
					{
						// Get the pending intent and start it.
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// A key whose DOWNLOADED broadcast already reached the downloader receiver for
					// a contained item was removed from pendingDownloads there. So only keys still
					// pending lower foregroundCount here, keeping one decrement per download.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Send a broadcast with the DOWNLOADED message.
						broadcastDownloaded(key, key_path);

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// If it is not pending, just send a DOWNLOADED broadcast.
						broadcastDownloaded(key, key_path);
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts for any file other than saverFileName are ignored, so a result from an
			// earlier saver run does not change this state.
			if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Handle "currentCacheSaved" event.
				String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

				// If it is the saved file, handle "saved" event.
				if (fileName != null && fileName.equals(saverFileName))
				{
					// The saved cache will change the lastSave time and as for now the changes
					// are saved, this will not trigger the saving of changes again.
					lastSaveTime = System.currentTimeMillis();

					// Send broadcast of the "SAVED" type.
					{
						// Create an intent that represents the action to perform.
						Intent broadcastIntent = new Intent();

						// Specify the action being performed.
						broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");

						// Indicate the service category.
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

						// broadcast the intent
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// Cleared so startSaver accepts the same file name again. While it is set,
					// repeat saves of that name are skipped.
					saverFileName = "";

					// Load the pending cache if any.
					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Handle "currentCacheSaveCancelled" event.
				String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

				// If it is the saved file, handle "cancelled" event.
				if (fileName != null && fileName.equals(saverFileName))
				{
					// Send broadcast of the "CANCELLED" type.
					broadcastCancelled(fileName);

					saverFileName = "";

					// Load the pending cache if any.
					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Handle "currentCacheSaveError" event.
				String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

				// If it is the saved file, handle "error" event.
				if (fileName != null && fileName.equals(saverFileName))
				{
					broadcastError();

					saverFileName = "";

					// Load the pending cache if any.
					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;


	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					// Merge-and-delete loads are started by loadFile straight through
					// startService, not startLoader, so loaderFileName does not track them. They
					// are recognised by this extra instead.
					if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false))
					{
						// unloadCache refuses the current cache name and unregistered names; then
						// nothing is broadcast.
						if (unloadCache(fileName))
						{
							// Update lastChangeTime so that the current cache can be saved if it changed.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else
					{
						// Selecting the current cache will cause it to be merged with the existing cache.
						if (fileName.equals(currentCacheName))
						{
							// Select the loaded cache.
							switchCache(fileName, true);

							// The switchCache call above finds the map that switchCache registered
							// before starting this loader. Being the same object as cache, it is
							// not merged into itself.
							if (fileName.equals(pendingLoadName))
								pendingLoadName = "";

							// Update lastChangeTime so that the current cache can be saved if it changed.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);

							// Cleared so a later startLoader for the same name is not skipped.
							loaderFileName = "";
						}
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Handle "currentCacheLoadCancelled" event.
				String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

				// If it is the loaded file, handle "loadCancelled" event.
				if (fileName != null && fileName.equals(loaderFileName))
				{
					broadcastCancelled(fileName);

					loaderFileName = "";
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Handle "currentCacheLoadFileNotFound" event.
				String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

				// Mark removed cache as not found.
				if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false))
					markNotFound(AudioCacheService.this, fileName);
				// If it is the loaded file, handle "loadFileNotFound" event.
				else if (fileName != null && fileName.equals(loaderFileName))
				{
					broadcastError();

					loaderFileName = "";
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Handle "currentCacheLoadError" event.
				String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

				// Errors while merging are ignored.
				if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false))
				{
				}
				// If it is the loaded file, handle "loadError" event.
				else if (fileName != null && fileName.equals(loaderFileName))
				{
					broadcastError();

					loaderFileName = "";
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	LocalBroadcastManager localBroadcastManager;


	private IBinder newBinder()
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtain the local broadcast manager and the shared Notification Manager object
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create notification channel for the audio cache.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// The channel id must match the one given to NotificationCompat.Builder in
			// getNotificationBuilder. Creating an existing channel again is allowed.
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			// Configure the notification channel.
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Replaces a null or EMPTY map so the service always works on a map of its own.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), removalListener);
		// Set here rather than in the field initializer because the listener broadcasts through
		// localBroadcastManager, assigned above.
		cache.statusListener = internalStatusListener;

		if (downloaderReceiver == null)
		{
			// Register broadcast receiver.
			IntentFilter downloaderFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			// Register broadcast receiver.
			IntentFilter saverFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

				saverFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			// Register broadcast receiver.
			IntentFilter loaderFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

				loaderFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			// Register broadcast receiver.
			IntentFilter updaterFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Built once and reused. setContentText and setProgress change this shared builder, so
			// each build() carries the latest values.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
												.setContentTitle(getString(R.string.status_downloading))
												.setCategory(Notification.CATEGORY_SERVICE)
												.setSmallIcon(android.R.drawable.stat_sys_download)
												.setTicker("")
												.setOnlyAlertOnce(true)
												.setOngoing(true)
												.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns the part after the last '/', or after the last '\\' only when no '/' is present;
	 * null gives "". Examples: "music/a.mp3" gives "a.mp3", "C:\\x\\b.mp3" gives "b.mp3", "dir/"
	 * gives "".
	 */
	static String getFileName(String fileName)
	{
		String name;
		if (fileName == null)
			name = "";
		else
		{
			int pos;
			pos = fileName.lastIndexOf('/');
			if (pos < 0)
				pos = fileName.lastIndexOf('\\');
			if (pos >= 0)
				name = fileName.substring(pos + 1);
			else
				name = fileName;
		}
		return name;
	}

	/**
	 * Every call raises foregroundCount. The receivers lower it and call stopForeground when it
	 * reaches zero.
	 */
	private void startForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Registers the cache map under the file name, or removes it if the map is null.
	public static void registerMap(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// Created lazily and static, so registered maps outlive a service instance and can be
			// found by name through findMap. ConcurrentHashMap rejects null keys and values; the
			// surrounding checks keep them out.
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(fileName, map);
					return;
				}
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty id and before the first registration.
	 */
	public static AudioCacheMap findMap(String mapId)
	{
		return mapId != null && mapId.length() > 0 && cacheMaps != null ? cacheMaps.get(mapId) : null;
	}

	/**
	 * If no map is registered under the name, a new empty map becomes current and is registered
	 * before the loader starts, and the merge flag has no effect. A registered map gets this
	 * service's listeners back, because onDestroy clears them while the map stays in the static
	 * registry.
	 */
	private void switchCache(String fileName, boolean merge)
	{
		AudioCacheMap foundCache = findMap(fileName);
		if (foundCache == null)
		{
			// Create a new cache and load its contents from disk.
			cache = new AudioCacheMap(defaultCacheSize(), removalListener);
			cache.statusListener = internalStatusListener;
			registerMap(fileName, cache);
			startLoader(fileName);
		}
		else
		{
			foundCache.removalListener = removalListener;
			foundCache.statusListener = internalStatusListener;

			// If requested, merge the current cache into the found cache before making it current.
			if (merge && cache != null && foundCache != cache)
				foundCache.mergeFrom(cache);

			cache = foundCache;
		}

		// currentCacheName is updated only after cache points at the new map.
		currentCacheName = fileName;
	}

	/**
	 * Returns false for a null or empty name, the current name, or an unregistered name. Otherwise
	 * mergeFrom is called on the named map with the current map, the named map becomes current
	 * under currentCacheName, its file is deleted in the background, and the name is marked not
	 * found and dropped from the registry.
	 */
	private boolean unloadCache(String fileName)
	{
		boolean result;
		if (fileName == null || fileName.length() <= 0 || fileName.equals(currentCacheName))
			result = false;
		else
		{
			// We will merge this cache into the current cache and remove it.
			AudioCacheMap foundCache = findMap(fileName);
			if (foundCache == null)
				result = false;
			else
			{
				// This should not happen, but just make sure it does not crash.
				if (foundCache != null)
				{
					foundCache.removalListener = this.removalListener;
					foundCache.statusListener = this.internalStatusListener;

					// Merge the cache into the current cache.
					if (foundCache != cache && cache != null)
						foundCache.mergeFrom(cache);

					// Make that cache current.
					cache = foundCache;

					registerMap(currentCacheName, cache);
				}

				// Delete the loaded cache file.
				File file = getFileStreamPath(fileName);
				String filePath = file.getAbsolutePath();
				if (file.exists())
				{
					FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback()
					    {
						@Override public void onDeleted(boolean deleted)
						{
						}
					    });
					task.execute(filePath);
				}

				// Mark it as not found, so we don't try to load it again.
				markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && cacheMaps != null)
					cacheMaps.remove(fileName);

				result = true;
			}
		}
		return result;
	}

	/**
	 * Registering first keeps the map reachable through findMap under the same name the intent
	 * carries, since the intent holds only the file name. A second request for the name held in
	 * saverFileName is dropped until the saver's SAVED, CANCELLED or ERROR broadcast clears it.
	 */
	private void startSaver(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			// Check if this saver is already running for the same fileName.
			if (!fileName.equals(saverFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);

				registerMap(fileName, cache);

				intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

				saverFileName = fileName;

				// ContextCompat uses startForegroundService on API 26 and later, and startService
				// before that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Skips a name equal to loaderFileName. That field is cleared by the loader's CANCELLED,
	 * FILE_NOT_FOUND or ERROR for it, or by LOADED for the current cache.
	 */
	final void startLoader(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// Check if the loader is already running for the same fileName.
			if (!fileName.equals(loaderFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

				loaderFileName = fileName;

				startService(intent);

				// The pending load is being started now, so clear it.
				if (fileName.equals(pendingLoadName))
					pendingLoadName = "";
			}
		}
	}

	/**
	 * False when nothing is pending or the key is null.
	 */
	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * The set ignores duplicates, so a key marked twice still needs only one removal.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	final void broadcastLoaded(String fileName)
	{
		// Create an intent that represents the action to perform.
		Intent intent = new Intent();

		// Specify the action being performed.
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");

		// Indicate the service category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

		// broadcast the intent
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		// Create an intent that represents the action to perform.
		Intent intent = new Intent();

		// Specify the action being performed.
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");

		// Indicate the service category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

		// broadcast the intent
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String fromUri, String toPath)
	{
		// Create an intent that represents the action to perform.
		Intent intent = new Intent();

		// Specify the action being performed.
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");

		// Indicate the service category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);

		// broadcast the intent
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		// Create an intent that represents the action to perform.
		Intent intent = new Intent();

		// Specify the action being performed.
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");

		// Indicate the service category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);

		// broadcast the intent
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
	 * Example: a change at 1000 and a save at 900 give true; once SAVED sets lastSaveTime to 1200
	 * it gives false.
	 */
	private boolean hasChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentCacheName. With an empty name, startSaver does nothing.
	 */
	private void saveIfChanged()
	{
		if (hasChanges())
		{
			startSaver(currentCacheName, cache);
		}
	}

	private void saveCache(String fileName)
	{
		startSaver(fileName, cache);
	}

	final void broadcastError()
	{
		// Create an intent that represents the action to perform.
		Intent intent = new Intent();

		// Specify the action being performed.
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");

		// Indicate the service category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioplayer.extra.FILE", "");

		// broadcast the intent
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		// Create an intent that represents the action to perform.
		Intent intent = new Intent();

		// Specify the action being performed.
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");

		// Indicate the service category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.audioplayer.extra.FILE", key);

		// broadcast the intent
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		// Create an intent that represents the action to perform.
		Intent intent = new Intent();

		// Specify the action being performed.
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");

		// Indicate the service category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);

		// broadcast the intent
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stored as a boolean under the prefix plus the file name, e.g. "notfound_cache1". apply()
	 * writes in the background, but getBoolean sees the new value at once. The method is static
	 * and takes a context so the inner receiver can pass the service.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean(NOT_FOUND_PREFS_PREFIX + fileName, true);
					editor.apply();
				}
			}
		}
	}

	// The service is starting, due to a call to startService()
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// ACTION_START and ACTION_SET_ITEM only make the service started, and unknown actions are
		// ignored. With START_NOT_STICKY, a killed service is not recreated until a new start
		// request.
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

			// If the cache file name was not specified, use the current cache file name.
			if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
				fileName = currentCacheName;

			// If requested to save only if there are any changes to the current cache, then check if the cache changed,
			// before saving; if not changed, then do not save it.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
			// With onlyIfChanged false the save runs even without changes. If both the extra and
			// currentCacheName are empty, startSaver ignores the request.
			if (!onlyIfChanged || hasChanges())
				saveCache(fileName);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

			// If the cache file name was not specified, use the current cache file name.
			if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
				fileName = currentCacheName;

			// Loading the current name comes back as LOADED for currentCacheName and goes through
			// switchCache with merging.
			startLoader(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD"))
		{
			String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");

			download(from_uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE"))
		{
			String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			deleteCachedFile(from_uri);
		}

		return START_NOT_STICKY;
	}

	// The service is no longer used and is being destroyed
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so this instance never hears that
		// save's result.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			// The map can stay in the static registry after this service is gone. Its listeners
			// are detached so it no longer calls into this instance.
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent)
	{
		return newBinder();
	}

	// Return true if you would like to have the service's onRebind(Intent)
	// method later called when new clients bind to it.
	@Override public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}


	/**
	 * Starts a merge-and-delete load of another cache file. It is skipped for the current name and
	 * for names marked not found. The result comes back as LOADED with MERGE_AND_DELETE_EXTRA and
	 * is handled by unloadCache. fileName must not be null.
	 */
	@Override public final void loadFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			// If the file was already marked as not found, do not attempt to load it again.
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean(NOT_FOUND_PREFS_PREFIX + fileName, false);

			if (!notFound && !fileName.equals(currentCacheName))
			{
				// Delegate the loading to AudioCacheLoader.
				// When loading is done, the item will be merged into the existing cache.
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
				intent.putExtra(MERGE_AND_DELETE_EXTRA, true);

				startService(intent);
			}
		}
	}

	/**
	 * Switching away from a named cache first registers it and starts a save, then switches
	 * without merging. With no current name, the unnamed map is offered for merging into the
	 * selected one. With a null cache the save is skipped. fileName must not be null.
	 */
	@Override public final void selectFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				// Do not select if already selected.
				if (fileName.equals(currentCacheName))
					return;

				// Without a current cache name, merge the current cache into the selected one.
				if (currentCacheName == null || currentCacheName.length() <= 0)
				{
					switchCache(fileName, true);
					return;
				}

				// Keep the current cache registered and save it to disk.
				registerMap(currentCacheName, cache);
				saveCache(currentCacheName);
			}

			// Switch the cache to the selected file.
			switchCache(fileName, false);
		}
	}

	@Override public final boolean download(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * Returns true for a pending key, a cached file that still exists, or a queued download.
	 * Returns false for a null cache, an empty uri or no network connection. A cached entry whose
	 * file is gone is downloaded again.
	 */
	@Override public final boolean download(String uri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent)
	{
		// The download is already in progress.
		if (isPending(uri))
			return true;

		if (cache != null && uri != null && uri.length() > 0)
		{
			if (!overwrite && cache.isCached(uri))
			{
				String filePath = cache.getFilePath(uri);
				if (new File(filePath).exists())
				{
					cache.setStatus(uri, CacheItem.Status.READY);

					broadcastAlreadyCached(uri, filePath);

					return true;
				}
			}

			// Without a network connection, the download cannot start.
			if (NetworkChecker.isConnected())
			{
				cache.setStatus(uri, CacheItem.Status.QUEUED);

				// Create directory if it does not exist.
				File dir = new File(cache.getDirectory());
				dir.mkdirs();

				String tempFilePath = cache.createTempPath(uri);
				cache.setTempPath(uri, tempFilePath);

				Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
				fileDownloaderIntent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);

				// The downloader gets the final file path. The temp path is kept in the map
				// through setTempPath.
				fileDownloaderIntent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getFilePath(uri));
				fileDownloaderIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");

				fileDownloaderIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
				// The receiver matches the cache name on downloader broadcasts against
				// currentCacheName. If the cache was switched in the meantime, a finished file is
				// passed to AudioCacheUpdater.
				fileDownloaderIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentCacheName);
				fileDownloaderIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
					fileDownloaderIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);

				fileDownloaderIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				fileDownloaderIntent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES",
															 unacceptableMimeTypes);

				// Keep download status message in the status bar while downloading.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());

				this.startService(fileDownloaderIntent);

				// Marked pending after the start request, so a repeated call for the same uri
				// returns early.
				addPendingDownload(uri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The status change and the foreground count
	 * drop happen when the CANCELLED broadcast comes back.
	 */
	@Override public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			CacheItem.Status cacheStatus = cache.getStatus(uri);
			if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING)
			{
				// Delegate cancellation to FileDownloader.
				Intent cancelIntent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(),
												 FileDownloader.class);
				cancelIntent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
				cancelIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentCacheName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Requires a network connection and a cached entry. true means deletion was started, not
	 * finished; the outcome arrives later as DELETED or as ERROR with a message. If the file is
	 * already gone, the item is unpinned and set READY at once with no broadcast. An empty path
	 * returns true with nothing changed.
	 */
	@Override
	public final boolean deleteCachedFile(String uri)
	{
		boolean result;

		if (cache == null || uri == null || uri.length() <= 0)
			result = false;
		else if (!NetworkChecker.isConnected())
			result = false;
		else if (!cache.isCached(uri))
			result = false;
		else
		{
			result = true;

			// Calculate the name of the file to be deleted.
			String filePath = cache.getFilePath(uri);
			if (filePath != null && filePath.length() > 0)
			{
				File file = new File(filePath);
				if (file.exists())
				{
					FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback()
					    {
						@Override
						public void onDeleted(boolean deleted)
						{
							if (deleted)
							{
								cache.setPinned(uri, false);

								cache.setStatus(uri, CacheItem.Status.READY);

								broadcastDeleted(uri, filePath);
							}
							else
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
						}
					    });
					task.execute(filePath);
				}
				else
				{
					cache.setPinned(uri, false);

					cache.setStatus(uri, CacheItem.Status.READY);
				}
			}
		}

		return result;
	}

	/**
	 * After onDestroy, cache is null and these delegates return empty values or false.
	 */
	@Override public final CacheItem getItem(String uri)
	{
		if (cache != null)
			return cache.getItem(uri);
		else
			return CacheItem.empty();
	}

	@Override public final boolean containsItem(String uri)
	{
		if (cache != null)
			return cache.containsItem(uri);
		else
			return false;
	}

	public final boolean isCached(String uri)
	{
		if (cache != null)
			return cache.isCached(uri);
		else
			return false;
	}

	@Override public final String getFilePath(String uri)
	{
		if (cache != null)
			return cache.getFilePath(uri);
		else
			return "";
	}

	@Override public final String getTempPath(String uri)
	{
		if (cache != null)
			return cache.getTempPath(uri);
		else
			return "";
	}

	@Override public final void setStatus(String from_uri, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(from_uri, status);
	}

	@Override
	public final void setItemSize(String from_uri, int sizeBytes)
	{
		if (cache != null)
			cache.setItemSize(from_uri, sizeBytes);
	}

	@Override
	public final void setItemSizeAndStatus(String from_uri, int sizeBytes, CacheItem.Status status)
	{
		if (cache != null)
			cache.setItemSizeAndStatus(from_uri, sizeBytes, status);
	}

	@Override
	public final void setPinned(String from_uri, boolean isPinned)
	{
		if (cache != null)
			cache.setPinned(from_uri, isPinned);
	}

	@Override
	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getDirectory();
		else
			return "";
	}
}
