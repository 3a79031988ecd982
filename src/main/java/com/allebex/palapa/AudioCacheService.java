/*
 * Keeps a map from audio source URIs to locally cached files for one named cache file at a time,
 * and drives separate helper services that download audio and load, save or update those maps.
 * Requests arrive as start intents in onStartCommand or as direct calls through the binder.
 * Helpers reply through local broadcasts caught by four receivers registered in onCreate and
 * removed in onDestroy, and the service passes results on as its own ACTION_* broadcasts. A static
 * registry keyed by file name shares AudioCacheMap instances, while currentFileName,
 * loadingFileName, savingFileName and nextFileName track the current file, the load in flight, the
 * save in flight and a load queued behind a save. Each download handed to FileDownloader adds its
 * URI to pendingDownloads and raises foregroundCount; each finish, cancel or error lowers the
 * count, and at zero unsaved changes are saved and the foreground notification is removed.
 */
package com.allebex.palapa;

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

public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * Created lazily by putCache, so getCache must allow for null. Being static, it lives as long
	 * as the process, so maps registered by one service instance are still reachable after
	 * onDestroy and by a later instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Number of downloads holding the foreground notification. It is raised only in
	 * showForegroundNotification and lowered by the receivers, and it is clamped at zero; reaching
	 * zero runs saveIfChanged and stopForeground.
	 */
	private int foregroundCount;
	/**
	 * Name of the cache file whose map is in cache, empty until switchTo sets it. SAVE_CACHE and
	 * LOAD_CACHE fall back to it, and downloads are tagged with it so their replies can be matched
	 * to this map.
	 */
	private String currentFileName = "";
	/**
	 * Read by the saver receiver, which loads this file once a save ends in any way and then
	 * clears it; loadFile and the loader receiver also clear it when that same name gets loaded
	 * directly.
	 */
	private String nextFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, empty when none. loadFile drops a second request for the same
	 * name, and the cancel, not-found and error replies are acted on only when their name matches
	 * this one.
	 */
	private String loadingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in flight, empty when none; startSaving drops a repeat request for the same
	 * name rather than queueing it, and saver replies are acted on only when their name matches.
	 */
	private String savingFileName;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Wall-clock time of the last status change, load or merge; compared with lastSaveTime by
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Snapshot taken when a save starts and copied into lastSaveTime when that save is confirmed;
	 * for a file other than the current one it keeps the old lastSaveTime, so saving another file
	 * never marks the current map clean.
	 */
	private long savingTime;
	/**
	 * Holds source URIs. It is set to null whenever it becomes empty, so every use checks for null
	 * first.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Called back by the current map after it deletes an item's file: success becomes an
	 * ACTION_DELETED broadcast, failure becomes an error broadcast whose message names the path.
	 * switchTo and onDestroy detach it from maps that stop being current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		public final void onDeleted(String fromUri, String toPath, boolean deleted)
		{
			if(deleted)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	
	/**
	 * Built at construction so cache is non-null even before onCreate; onCreate replaces it only
	 * when it is null or the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);
	
	/**
	 * Capacity handed to every AudioCacheMap this service creates.
	 */
	static int defaultCapacity()
	{
		return 1024;
	}
	
	/**
	 * Stamps lastChangeTime so hasUnsavedChanges sees the change, broadcasts the status name with
	 * the URI under EXTRA_FILE, then forwards the same call to the optional outside listener.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		public final void onStatusChanged(String fromUri, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, fromUri);
			broadcastManager.sendBroadcast(intent);
			if(listener != null)
			{
				listener.onStatusChanged(fromUri, status);
			}
		}
	};
	
	private StatusListener listener;
	
	/**
	 * Holds one outside listener only; a new call replaces the previous one and null removes it.
	 */
	public final void setStatusListener(StatusListener listener)
	{
		this.listener = listener;
	}
		
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder object wrapping this service is returned on every bind.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// after all of them have unbound.
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// ACTION_START has no work of its own; starting the service is enough, because onCreate
		// has already done the setup.
		if(action.equals(ACTION_START))
		{
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			// A missing or empty name falls back to currentFileName; if that is empty too, the
			// name stays empty and startSaving ignores the request.
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if(fileName == null || fileName.length() == 0)
			{
				if(currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
			}
			// With EXTRA_ONLY_IF_CHANGED the save runs only when lastChangeTime is later than
			// lastSaveTime; without it the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if(!onlyIfChanged || hasUnsavedChanges())
			{
				// save writes the current map whatever name is given, and startSaving also
				// registers that map under the name.
				save(fileName);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if(fileName == null || fileName.length() == 0)
			{
				if(currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
			}
			// loadFile ignores an empty name and a repeat of the load already in flight.
			loadFile(fileName);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{
			String status = intent.getStringExtra(EXTRA_STATUS);
			if(status != null)
			{
				// The status text must equal the name of a CacheItem.Status constant, because
				// valueOf throws IllegalArgumentException for any other text; a missing status
				// skips the call.
				setItemStatus(intent.getStringExtra(EXTRA_FROM_URI), CacheItem.Status.valueOf(status));
			}
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The autoplay PendingIntent may be absent; startDownload forwards it to the
			// downloader only when it is non-null.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			delete(fromUri);
		}
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any receiver is registered, and before statusListener is attached, since both
		// send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; this one has low importance, stays hidden
		// on the lock screen, and shows no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Keeps the map built by the field initializer; a new one is made only when it is null or
		// the shared EMPTY map.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
		}
		// Attached only here, after broadcastManager is set, because the listener broadcasts
		// through it.
		cache.statusListener = statusListener;
		// Each helper gets one receiver whose filter lists that helper's actions plus
		// CATEGORY_DEFAULT, so a broadcast without that category never reaches it.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Cleared so a new service instance accepts a save of any name.
			savingFileName = "";
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so helper replies that arrive during teardown no longer
		// reach this instance.
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cache is cleared, since startSaving needs the map; the saver still runs,
		// but its reply is no longer received here.
		saveIfChanged();
		if(cache != null)
		{
			// The map stays reachable through the static registry, so its callbacks are detached
			// to stop it calling into a destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Each call counts one download, while startForeground with the same id replaces the one
	 * notification, so any number of downloads share a single notification.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Built once and reused; later setContentText and setProgress calls change this same builder,
	 * so values stay until overwritten, which is why startDownload resets the text to empty.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Starts AudioCacheLoader for the name unless it is empty or already loading; the result
	 * arrives at AudioCacheLoaderReceiver.
	 */
	final void loadFile(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(EXTRA_FILENAME, fileName);
			// Recorded before the service starts so a fast reply can already be matched against
			// it.
			loadingFileName = fileName;
			startService(loader);
			// A direct load of the queued file satisfies the queue, so it is cleared here and not
			// loaded a second time after a save.
			if(fileName.equals(nextFileName))
			{
				nextFileName = "";
			}
		}
	}
	
	/**
	 * Registers the map under the name, then starts AudioCacheSaver as a foreground service, which
	 * from API 26 is the required way to start a service while the app may be in the background.
	 */
	private void startSaving(String fileName, AudioCacheMap data)
	{
		if(fileName != null && fileName.length() > 0 && data != null)
		{
			if(!fileName.equals(savingFileName))
			{
				Intent saver = new Intent(this, AudioCacheSaver.class);
				// Done before the saver starts, so the map is reachable through getCache under the
				// same name the saver is given.
				putCache(fileName, data);
				saver.putExtra(EXTRA_FILENAME, fileName);
				savingFileName = fileName;
				// Example: a change at 2500 after a save of the current file began at 2000; the
				// confirmation sets lastSaveTime to 2000, and 2500 > 2000 keeps the map counted as
				// unsaved.
				savingTime = lastSaveTime;
				if(fileName.equals(currentFileName))
				{
					savingTime = System.currentTimeMillis();
				}
				ContextCompat.startForegroundService(this, saver);
			}
		}
	}
	
	/**
	 * With no registered map for fileName, an empty map becomes current at once and the loader
	 * fills in the data later. With a registered map, that map is adopted, and with
	 * preserveExisting the previous current map is merged into it first. The previous map stops
	 * calling back into the service.
	 */
	private void switchTo(String fileName, boolean preserveExisting)
	{
		// The old map may stay registered under its name, so it must stop reporting into the
		// service once another map is current.
		if(cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// The registry decides the branch: a map already registered for this name is reused,
		// otherwise a placeholder is made and a load is started.
		AudioCacheMap registeredCache = getCache(fileName);
		if(registeredCache == null)
		{
			// The empty placeholder is registered before the load starts, so getCache returns it
			// for this name until the registry entry is replaced.
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
			cache.statusListener = statusListener;
			putCache(fileName, cache);
			loadFile(fileName);
		}
		else
		{
			registeredCache.deleteListener = deleteListener;
			registeredCache.statusListener = statusListener;
			// The identity check stops a map from being merged into itself when the registered map
			// is already current.
			if(preserveExisting && cache != null && registeredCache != cache)
			{
				registeredCache.merge(cache);
			}
			cache = registeredCache;
		}
		currentFileName = fileName;
	}
	
	/**
	 * Records in this service's private preferences, under NOTFOUND_PREFIX plus the name, that
	 * mergeAndDelete must not ask for this file again; apply writes to disk in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * False for a missing or empty name and for a name with no record.
	 */
	private static boolean isNotFound(Context context, String fileName)
	{
		boolean notFound = false;
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if(preferences != null)
			{
				notFound = preferences.getBoolean(NOTFOUND_PREFIX + fileName, false);
			}
		}
		return notFound;
	}
	
	/**
	 * A null map removes the entry and an empty name is ignored; the registry is created on the
	 * first non-empty name even when the map is null.
	 */
	public static void putCache(String fileName, AudioCacheMap cache)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cache != null)
			{
				cacheMaps.put(fileName, cache);
			}
			else
			{
				cacheMaps.remove(fileName);
			}
		}
	}
	
	/**
	 * Returns null for a missing or empty name, before the registry exists, and for an
	 * unregistered name.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		AudioCacheMap cache = null;
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheMaps != null)
			{
				cache = cacheMaps.get(fileName);
			}
		}
		return cache;
	}
	
	/**
	 * Registers the current map under its name first, so the map is still found there after
	 * switchTo makes another map current.
	 */
	private void saveCurrent()
	{
		putCache(currentFileName, cache);
		startSaving(currentFileName, cache);
	}
	
	/**
	 * Always writes the current map, whatever fileName is given.
	 */
	private void save(String fileName)
	{
		startSaving(fileName, cache);
	}
	
	/**
	 * Times are wall-clock milliseconds. When the saver confirms a save of the name it was given,
	 * lastSaveTime takes the time that save of the current file started, so changes made while it
	 * was in flight still count as unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Runs when the last download in flight ends and in onDestroy; it saves only the current file.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaving(currentFileName, cache);
		}
	}
	
	/**
	 * Completes a merge-mode load: the map the loader registered for fileName absorbs the current
	 * map and becomes current under currentFileName, then fileName's file is deleted in the
	 * background, marked not found and dropped from the registry. It returns false for an empty
	 * name, for the current file, or when no map is registered under that name.
	 */
	private boolean finishMerge(String fileName)
	{
		boolean success = false;
		if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap loadedCache = getCache(fileName);
			if(loadedCache != null)
			{
				loadedCache.deleteListener = deleteListener;
				loadedCache.statusListener = statusListener;
				if(loadedCache != cache && cache != null)
				{
					loadedCache.merge(cache);
				}
				cache = loadedCache;
				// Re-registered under the current name so later saves of the current file write
				// the merged data.
				putCache(currentFileName, cache);
				// getFileStreamPath resolves the bare name inside the app's private files
				// directory.
				File file = getFileStreamPath(fileName);
				String filePath = file.getAbsolutePath();
				if(file.exists())
				{
					// The outcome of this delete is not acted on.
					FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleteFinished(boolean success)
						{
						}
					});
					deleter.execute(filePath);
				}
				// Marked even though the merge succeeded, so mergeAndDelete will not request this
				// file again.
				markNotFound(this, fileName);
				if(cacheMaps != null)
				{
					cacheMaps.remove(fileName);
				}
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache
	 * file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(UPDATER_SAVED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra(EXTRA_PATH);
					
					// Autoplay fires before any bookkeeping; a PendingIntent that has been
					// cancelled is silently skipped.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException cancelled)
							{
							}
						}
					}
					
					// Only a download this service still counts as pending releases a foreground
					// hold; otherwise the result is just passed on.
					if(isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// One hold is released per finished download; at zero the current map is
						// saved if changed and the notification is removed.
						--foregroundCount;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if(UPDATER_CANCELLED.equals(action))
			{
				// A cancelled update sends no broadcast of its own; it only releases the
				// download's pending entry and foreground hold.
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if(UPDATER_ERROR.equals(action))
			{
				// Handled the same way as a cancel; no error broadcast is sent.
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if(foregroundCount <= 0)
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
	
	/**
	 * ArraySet ignores duplicates, so the URI added by startDownload and again on DOWNLOADING
	 * counts once.
	 */
	private void addPending(String fromUri)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * False for a null URI and when nothing is pending.
	 */
	final boolean isPending(String fromUri)
	{
		boolean pending = false;
		if(pendingDownloads != null && fromUri != null)
		{
			pending = pendingDownloads.contains(fromUri);
		}
		return pending;
	}
	
	/**
	 * Handles FileDownloader broadcasts. A broadcast concerns the current map when it is tagged
	 * with currentFileName or its URI is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			boolean matchesCurrentCache = false;
			
			// The cache file name the download was started under, copied from the request that
			// startDownload sent.
			String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if(cacheFileName != null && cacheFileName.equals(currentFileName))
			{
				matchesCurrentCache = true;
			}
			
			// Marks the item DOWNLOADING, makes sure it is pending and relays ACTION_DOWNLOADING;
			// foregroundCount is not raised here.
			if(DOWNLOADER_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(matchesCurrentCache || cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPending(fromUri);
						Intent downloading = new Intent();
						downloading.setAction(ACTION_DOWNLOADING);
						downloading.addCategory(CATEGORY_DEFAULT);
						downloading.putExtra(EXTRA_FROM_URI, fromUri);
						downloading.putExtra(EXTRA_TO_PATH, toPath);
						broadcastManager.sendBroadcast(downloading);
					}
				}
			}
			
			if(DOWNLOADER_DOWNLOADED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(matchesCurrentCache || cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The downloaded flag is set before the status, so anything reacting to
						// the status change already sees the flag.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException cancelled)
								{
								}
							}
						}
						// A hold is released when the download is tagged with the current file or
						// is still pending; the pending entry is dropped either way.
						boolean cleanup = matchesCurrentCache;
						if(!cleanup && isPending(fromUri))
						{
							cleanup = true;
						}
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Example: two downloads raise foregroundCount to 2; the first completion
						// lowers it to 1 and leaves the notification up, and the second lowers it
						// to 0, saves and removes it.
						if(cleanup)
						{
							--foregroundCount;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This also runs when the URI is in the current map but the tag names another
					// file, so in that case both maps are updated.
					if(!matchesCurrentCache)
					{
						// the download belongs to another cache file; let the updater record it there
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						if(cacheFileName != null && cacheFileName.length() > 0 && filePath != null && filePath.length() > 0)
						{
							Intent updater = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras are copied, then the cache file name, key and
							// path are set under the names AudioCacheUpdaterReceiver reads from
							// the updater's replies.
							updater.putExtras(intent.getExtras());
							updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
							updater.putExtra(EXTRA_KEY, fromUri);
							updater.putExtra(EXTRA_PATH, filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			else if(DOWNLOADER_PROGRESS.equals(action))
			{
				// Progress for an empty URI, or for a download unrelated to the current map, is
				// ignored.
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() == 0)
				{
					return;
				}
				if(!matchesCurrentCache && !cache.contains(fromUri))
				{
					return;
				}
				long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
				long progressMax = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
				// The shown name is the part after the last slash, or after the last backslash
				// when there is no slash; for example, "/a/b/song.mp3" becomes "song.mp3".
				String name = "";
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				if(toPath != null)
				{
					name = toPath;
					int pos = name.lastIndexOf('/');
					if(pos < 0)
					{
						pos = name.lastIndexOf('\\');
					}
					if(pos >= 0)
					{
						name = name.substring(pos + 1);
					}
				}
				Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int)progressMax, (int)progress, false)
						.build();
				// Using the same id as startForeground updates the foreground notification in
				// place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if(DOWNLOADER_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					// A download started under another cache file still releases its hold, but
					// leaves the current map alone.
					if(matchesCurrentCache || cache.contains(fromUri) || isPending(fromUri))
					{
						// The status is changed only when the current map is involved; the pending
						// entry and hold are handled below either way.
						if(matchesCurrentCache || cache.contains(fromUri))
						{
							cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						}
						boolean cleanup = matchesCurrentCache;
						if(!cleanup && isPending(fromUri))
						{
							cleanup = true;
						}
						if(cleanup)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							--foregroundCount;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if(DOWNLOADER_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					// A download started under another cache file still releases its hold, but
					// leaves the current map alone.
					if(matchesCurrentCache || cache.contains(fromUri) || isPending(fromUri))
					{
						if(matchesCurrentCache || cache.contains(fromUri))
						{
							// The downloader's message is relayed when present, otherwise a
							// generic error with an empty EXTRA_FILE is sent.
							cache.setStatus(fromUri, CacheItem.Status.ERROR);
						}
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorMessage(fromUri, errorMessage);
						}
						else
						{
							broadcastError();
						}
						boolean cleanup = matchesCurrentCache;
						if(!cleanup && isPending(fromUri))
						{
							cleanup = true;
						}
						if(cleanup)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							--foregroundCount;
							if(foregroundCount <= 0)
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
	
	/**
	 * Handles AudioCacheLoader replies for both normal loads and merge-mode loads, which carry
	 * EXTRA_MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(LOADER_LOADED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.length() > 0)
				{
					// On a successful merge, lastChangeTime is stamped so the merged map counts as
					// unsaved.
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						if(finishMerge(fileName))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else
					{
						// A load for a file that is no longer current is ignored, and
						// loadingFileName is left as it is in that case.
						if(fileName.equals(currentFileName))
						{
							// If the registry now holds another map for this name, the current
							// map's entries are merged into it; if it still holds the current map,
							// nothing is merged.
							switchTo(fileName, true);
							if(fileName.equals(nextFileName))
							{
								nextFileName = "";
							}
							// Stamped so the loaded map is treated as changed until the next
							// confirmed save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			else if(LOADER_CANCELLED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if(LOADER_FILE_NOT_FOUND.equals(action))
			{
				// In merge mode a missing file is recorded so it is not requested again; otherwise
				// an error is sent only for the load in flight.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if(fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if(LOADER_ERROR.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Errors during a merge-mode load are ignored.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if(fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver replies; whatever the outcome, the save slot is freed and any queued
	 * file is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(SAVER_SAVED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					// Only a confirmed save updates lastSaveTime; a cancel or error leaves the
					// changes counted as unsaved.
					lastSaveTime = savingTime;
					Intent saved = new Intent();
					saved.setAction(ACTION_SAVED);
					saved.addCategory(CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(saved);
					savingFileName = "";
					// Only now, with the save finished, is the file queued behind it loaded.
					if(nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if(SAVER_CANCELLED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if(nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if(SAVER_ERROR.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the URI is already pending, already on disk, or handed to the downloader,
	 * and false when there is no cache or URI or the device is offline. The foreground
	 * notification is shown only when the download is handed to FileDownloader.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean result = false;
		// A URI already in flight returns true at once, with no new request, notification or hold.
		if(isPending(fromUri))
		{
			return true;
		}
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			// An item marked cached whose file still exists is reported as already in the cache;
			// if the file is gone, the code goes on to download it again.
			if(!overwrite && cache.isCached(fromUri))
			{
				String filePath = cache.getFilePath(fromUri);
				if(new File(filePath).exists())
				{
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}
			// When offline, nothing is changed and false is returned.
			if(NetworkChecker.isOnline())
			{
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);
				// Creates the cache directory if needed before a file name inside it is made and
				// stored on the item.
				new File(cache.getDirectory()).mkdirs();
				String filePath = cache.createFileName(fromUri);
				cache.setFileName(fromUri, filePath);
				Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra(EXTRA_FROM_URI, fromUri);
				downloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
				downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the request with the current file so replies can be matched even after the
				// current file changes.
				downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if(autoplayIntent != null)
				{
					downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				downloader.putExtra(EXTRA_OVERWRITE, false);
				// Responses of type text/html are listed as unacceptable to the downloader.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add(MIME_TYPE_HTML);
				downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The hold is taken and the notification shown before the downloader starts, and
				// the URI becomes pending after, so every reply finds both in place.
				showForegroundNotification(notification);
				startService(downloader);
				
				addPending(fromUri);
				
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public final boolean download(String fromUri)
	{
		// Plain download: no overwrite, no autoplay.
		return startDownload(fromUri, false, false, null);
	}
	
	/**
	 * Asks AudioCacheLoader for another cache file in merge mode, unless the name is empty,
	 * already marked not found, or the current file; the reply goes to the loader receiver's merge
	 * branch. loadingFileName is not set, so normal loads are neither blocked nor matched by it.
	 */
	public final void mergeAndDelete(String fileName)
	{
		if(fileName.length() > 0)
		{
			if(!isNotFound(this, fileName))
			{
				if(!fileName.equals(currentFileName))
				{
					Intent loader = new Intent(this, AudioCacheLoader.class);
					loader.putExtra(EXTRA_FILENAME, fileName);
					loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(loader);
				}
			}
		}
	}

	/**
	 * An empty name is ignored. Only on the first choice of a file is the map made before then
	 * carried into the chosen file's map; on a later switch the old map is saved and stays
	 * registered under its own name.
	 */
	public final void setCurrentFile(String fileName)
	{
		if(fileName.length() > 0)
		{
			if(cache != null)
			{
				if(fileName.equals(currentFileName))
				{
					// same as current file name
					return;
				}
				else if(currentFileName != null && currentFileName.length() > 0)
				{
					// different file than before; save old cache under currentFileName, then load or create new one for fileName
					saveCurrent();
					switchTo(fileName, false);
				}
				else
				{
					// first time; see if fileName is in cache
					switchTo(fileName, true);
				}
			}
			else
			{
				// no cache; load or create one for fileName
				switchTo(fileName, false);
			}
		}
	}

	/**
	 * These getters return empty or false values when there is no map, as after onDestroy.
	 */
	public final String getCachePath()
	{
		String path = "";
		if(cache != null)
		{
			path = cache.getDirectory();
		}
		return path;
	}

	public final boolean containsItem(String fromUri)
	{
		boolean contains = false;
		if(cache != null)
		{
			contains = cache.contains(fromUri);
		}
		return contains;
	}

	public final boolean isCached(String fromUri)
	{
		boolean cached = false;
		if(cache != null)
		{
			cached = cache.isCached(fromUri);
		}
		return cached;
	}

	public final String getFilePath(String fromUri)
	{
		String filePath = "";
		if(cache != null)
		{
			filePath = cache.getFilePath(fromUri);
		}
		return filePath;
	}

	public final String getItemName(String fromUri)
	{
		String name = "";
		if(cache != null)
		{
			name = cache.getName(fromUri);
		}
		return name;
	}

	/**
	 * Acts only when online and only on items marked cached. A missing file resets the item right
	 * away; an existing file is deleted in the background and the item is reset in the callback.
	 * It returns true for a cached item even when its path is empty.
	 */
	public final boolean delete(final String fromUri)
	{
		boolean delete = false;
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			if(NetworkChecker.isOnline())
			{
				if(cache.isCached(fromUri))
				{
					final String filePath = cache.getFilePath(fromUri);
					if(filePath != null && filePath.length() > 0)
					{
						File file = new File(filePath);
						if(file.exists())
						{
							FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								public final void onDeleteFinished(boolean deleted)
								{
									if(deleted)
									{
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheItem.Status.READY);
										broadcastDeleted(fromUri, filePath);
									}
									else
									{
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							deleter.execute(filePath);
						}
						else
						{
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.Status.READY);
						}
					}
					delete = true;
				}
			}
		}
		return delete;
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public final CacheItem getItem(String fromUri)
	{
		CacheItem item = null;
		if(cache != null)
		{
			item = cache.getItem(fromUri);
		}
		else
		{
			item = CacheItem.empty();
		}
		return item;
	}

	/**
	 * This setter and the ones below do nothing when there is no map.
	 */
	public final void setItemFlag(String fromUri, boolean downloaded)
	{
		if(cache != null)
		{
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	public final void setItemProgress(String fromUri, int progress)
	{
		if(cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}

	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	/**
	 * Sends a cancel only for items QUEUED or DOWNLOADING; the hold is released later, when
	 * FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.Status status = cache.getStatus(fromUri);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries an empty EXTRA_FILE because no single URI applies.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The URI goes under EXTRA_FILE, as in status broadcasts.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Set in onCreate; used by every broadcast and receiver registration in this class.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Every broadcast here adds it because every filter requires it.
	 */
	static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	/**
	 * All action and extra names start with the package name, for example
	 * "com.allebex.palapa.AudioCache.action.START".
	 */
	static final String PREFIX = AudioCacheService.class.getPackage().getName();
	/**
	 * Prepended to a cache file name to form its not-found key in preferences.
	 */
	static final String NOTFOUND_PREFIX = "notfound_";
	/**
	 * Id of the notification channel created in onCreate and used by the download notification.
	 */
	static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
	
	// Inputs
	public static final String ACTION_START = PREFIX + ".AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = PREFIX + ".AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = PREFIX + ".AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = PREFIX + ".AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = PREFIX + ".AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = PREFIX + ".AudioCache.action.DELETE";
	
	// Output
	public static final String ACTION_ERROR = PREFIX + ".AudioCache.broadcast.ERROR";
	public static final String ACTION_STATUS_CHANGE = PREFIX + ".AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_SAVED = PREFIX + ".AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = PREFIX + ".AudioCache.broadcast.LOADED";
	public static final String ACTION_DOWNLOADED = PREFIX + ".AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = PREFIX + ".AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_CANCELLED = PREFIX + ".AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DELETED = PREFIX + ".AudioCache.broadcast.DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	
	// FileDownloader
	static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
	/**
	 * Broadcast names sent by the helper services; each receiver's filter in onCreate lists one of
	 * these groups.
	 */
	static final String DOWNLOADER_DOWNLOADED = PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
	static final String DOWNLOADER_DOWNLOADING = PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
	static final String DOWNLOADER_PROGRESS = PREFIX + ".FileDownloader.broadcast.PROGRESS";
	static final String DOWNLOADER_CANCELLED = PREFIX + ".FileDownloader.broadcast.CANCELLED";
	static final String DOWNLOADER_ERROR = PREFIX + ".FileDownloader.broadcast.ERROR";
	
	// AudioCacheSaver
	static final String SAVER_SAVED = PREFIX + ".AudioCacheSaver.broadcast.SAVED";
	static final String SAVER_CANCELLED = PREFIX + ".AudioCacheSaver.broadcast.CANCELLED";
	static final String SAVER_ERROR = PREFIX + ".AudioCacheSaver.broadcast.ERROR";
	
	// AudioCacheLoader
	static final String LOADER_LOADED = PREFIX + ".AudioCacheLoader.broadcast.LOADED";
	static final String LOADER_FILE_NOT_FOUND = PREFIX + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String LOADER_CANCELLED = PREFIX + ".AudioCacheLoader.broadcast.CANCELLED";
	static final String LOADER_ERROR = PREFIX + ".AudioCacheLoader.broadcast.ERROR";
	
	// AudioCacheUpdater
	static final String UPDATER_ACTION_SET_DOWNLOADED = PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String UPDATER_SAVED = PREFIX + ".AudioCacheUpdater.broadcast.SAVED";
	static final String UPDATER_CANCELLED = PREFIX + ".AudioCacheUpdater.broadcast.CANCELLED";
	static final String UPDATER_ERROR = PREFIX + ".AudioCacheUpdater.broadcast.ERROR";
	
	/**
	 * EXTRA_FILE carries a source URI in status and error broadcasts, while EXTRA_FILENAME carries
	 * a cache file name.
	 */
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = PREFIX + ".extra.FILE";
	public static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = PREFIX + ".extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = PREFIX + ".extra.ONLY_IF_CHANGED";
	public static final String EXTRA_FROM_URI = PREFIX + ".extra.FROM_URI";
	public static final String EXTRA_TO_PATH = PREFIX + ".extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = PREFIX + ".extra.ACCEPT_HEADER";
	public static final String EXTRA_PROGRESS_BYTES = PREFIX + ".extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = PREFIX + ".extra.TOTAL_BYTES";
	public static final String EXTRA_STATUS = PREFIX + ".extra.STATUS";
	public static final String EXTRA_KEY = PREFIX + ".extra.KEY";
	public static final String EXTRA_PATH = PREFIX + ".extra.PATH";
	public static final String EXTRA_AUTOPLAY = PREFIX + ".extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = PREFIX + ".extra.AUTOPLAY_INTENT";
	public static final String EXTRA_TIMESTAMP = PREFIX + ".extra.TIMESTAMP";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + ".extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_OVERWRITE = PREFIX + ".extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Listed as unacceptable in each download request startDownload sends.
	 */
	public static final String MIME_TYPE_HTML = "text/html";
}
