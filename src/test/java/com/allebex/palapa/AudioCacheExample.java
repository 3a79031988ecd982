/*
 * Runs under Robolectric through a ServiceHost. Each URL that download accepts is followed until
 * it is cached or in ERROR before the next one starts. A save is then sent and awaited before the
 * paths are printed.
 */
package com.allebex.palapa;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.allebex.palapa.AudioCacheService.*;

/**
 * Does an app's part: starts and binds AudioCacheService, sets a current cache file, downloads
 * the URLs given in the system property "urls" (separated by spaces), saves the cache, and prints
 * each broadcast and the cached paths. Run it as the README says; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	@Test
	public void run()
	{
		ServiceHost host = new ServiceHost();
		host.log = System.out;
		AudioCacheService service = host.start();
		service.setCurrentFile("example.cache");
		// With no property, the split yields one empty string, which download refuses, so nothing
		// is fetched.
		for(String uri : System.getProperty("urls", "").trim().split("\\s+"))
		{
			if(service.download(uri))
			{
				host.runUntil(() -> service.isCached(uri) || service.getItem(uri).getStatus() == CacheItem.Status.ERROR);
			}
		}
		host.send(new Intent(ACTION_SAVE_CACHE));
		host.await(ACTION_SAVED);
		for(String uri : System.getProperty("urls", "").trim().split("\\s+"))
		{
			System.out.println(uri + " -> " + (service.isCached(uri) ? service.getFilePath(uri) : "not cached"));
		}
	}
}
