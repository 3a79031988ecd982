/*
 * Turns one load request into exactly one broadcast: onHandleIntent reads the named app-private
 * file into a fresh map and hands it to putCache. It then always sends a result whose action
 * records success, a missing file or a read failure.
 */
package com.allebex.palapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.allebex.palapa.AudioCacheService.*;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new AudioCacheMap on a worker thread and
 * registers it with AudioCacheService.putCache before LOADER_LOADED is broadcast. Every result
 * carries EXTRA_FILENAME and echoes EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super(AudioCacheLoader.class.getSimpleName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Starts as success and is overwritten by the catches, so putCache is reached only when
		// read returned without throwing.
		String action = LOADER_LOADED;
		try
		{
			// A fresh map with no delete listener; read fills it, replacing the random directory
			// with the stored one.
			AudioCacheMap map = new AudioCacheMap(defaultCapacity(), null);
			map.read(openFileInput(fileName));
			putCache(fileName, map);
		}
		catch(FileNotFoundException exception)
		{
			action = LOADER_FILE_NOT_FOUND;
		}
		catch(IOException exception)
		{
			action = LOADER_ERROR;
		}
		Intent result = new Intent(action);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		// A request without the flag echoes false.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
