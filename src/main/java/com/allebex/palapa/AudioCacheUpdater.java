/*
 * Writes one finished download into a named cache file. onStartCommand enters the foreground;
 * onHandleIntent takes the map registered under the name, or else reads one from the file. It then
 * sets the item's path, downloaded flag and status, writes the whole map back and broadcasts the
 * outcome. A registered map is changed in place, so its holder sees the item too.
 */
package com.allebex.palapa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.allebex.palapa.AudioCacheService.*;

/**
 * Records a download that finished for a cache file that is no longer current: the item EXTRA_KEY
 * is marked downloaded at EXTRA_PATH in the map registered for EXTRA_AUDIO_CACHE_FILENAME, else in
 * the map read from that file, and the file is written. Broadcasts UPDATER_SAVED with the
 * request's autoplay extras, or UPDATER_ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super(AudioCacheUpdater.class.getSimpleName());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String fromUri = intent.getStringExtra(EXTRA_KEY);
		String action = UPDATER_ERROR;
		try
		{
			AudioCacheMap map = getCache(fileName);
			if(map == null)
			{
				// A map read here is not registered with putCache; it exists only long enough to
				// be written back.
				map = new AudioCacheMap(defaultCapacity(), null);
				try
				{
					map.read(openFileInput(fileName));
				}
				catch(FileNotFoundException exception)
				{
				}
			}
			// Path and flag are set before setStatus, so a status listener on a registered map
			// sees a complete item.
			map.setFileName(fromUri, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(fromUri, true);
			map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
			// The file is overwritten with the map's full contents, not just the one item.
			map.write(openFileOutput(fileName, MODE_PRIVATE));
			action = UPDATER_SAVED;
		}
		catch(IOException exception)
		{
		}
		Intent result = new Intent(action);
		result.addCategory(CATEGORY_DEFAULT);
		// The key, path and autoplay extras are passed back unchanged on both success and error.
		result.putExtra(EXTRA_KEY, fromUri);
		result.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
		result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// The cast selects the Parcelable overload of putExtra.
		result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		stopForeground(true);
	}
}
