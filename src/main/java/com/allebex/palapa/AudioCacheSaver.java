/*
 * onStartCommand runs on the main thread for every start and puts the service in the foreground
 * before the request is queued. onHandleIntent then looks up the registered map by file name,
 * writes it, broadcasts the outcome and leaves the foreground. The static notification builder is
 * shared with AudioCacheUpdater.
 */
package com.allebex.palapa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import static com.allebex.palapa.AudioCacheService.*;

/**
 * Writes the map that AudioCacheService.getCache holds for EXTRA_FILENAME to that app-private
 * file on a worker thread, in the foreground while it works, and broadcasts SAVER_SAVED, or
 * SAVER_ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super(AudioCacheSaver.class.getSimpleName());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Entering the foreground before the request is queued keeps the service in the foreground
		// even while it waits behind earlier saves.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The notification that the saver and the updater show while they work in the foreground.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Starts as failure; only a completed write changes it, so both a missing map and an
		// IOException end as SAVER_ERROR.
		String action = SAVER_ERROR;
		AudioCacheMap map = getCache(fileName);
		if(map != null)
		{
			try
			{
				map.write(openFileOutput(fileName, MODE_PRIVATE));
				action = SAVER_SAVED;
			}
			catch(IOException exception)
			{
			}
		}
		Intent result = new Intent(action);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		// The true argument also removes the notification; the foreground ends after each handled
		// request, even when more are queued.
		stopForeground(true);
	}
}
