/*
 * Holds one CacheItem per URI in an access-ordered LinkedHashMap whose removeEldestEntry enforces
 * the capacity. The getters go through find, which never adds an entry; the setters go through
 * itemFor, which does. Every public method synchronizes on the map, and merge also locks the other
 * map. write and read give a tab-separated text form, and read restores the stored directory so a
 * loaded map keeps pointing at its files.
 */
package com.allebex.palapa;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by source URI, least recently used first. Past its capacity the least
 * recently used item is dropped and its downloaded file deleted. The setters create the item for
 * a new URI, and every status change is reported to statusListener. Each map downloads into a
 * folder of its own under the external storage directory, kept with the map in its cache file.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}
	
	/**
	 * With capacity 0, every put is evicted right after insertion, because size 1 already exceeds
	 * 0, so this shared instance stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	/**
	 * setStatus calls this while holding the map's lock, so a listener runs inside the
	 * synchronized region and can call back into the map.
	 */
	StatusListener statusListener;
	/**
	 * May be null; it is told only about evicted items that were downloaded.
	 */
	DeleteListener deleteListener;
	/**
	 * Not final because read overwrites it with the first line of the cache file.
	 */
	private String directory;
	private final LinkedHashMap<String, CacheItem> items;
	
	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		directory = new File(Environment.getExternalStorageDirectory(), "audio_cache" + File.separator + UUID.randomUUID()).getAbsolutePath();
		// The true argument orders entries by access, so get (used by find and itemFor) moves a
		// URI to most recently used; containsKey in contains does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after every put: with capacity 2, adding a third URI makes size 3 > 2, so
				// the least recently accessed entry leaves. The entry leaves even when it was
				// never downloaded; only a downloaded one has its file deleted and reported.
				boolean remove = size() > capacity;
				if(remove && eldest.getValue().downloaded)
				{
					String toPath = eldest.getValue().filePath;
					// The delete outcome is only passed on; the entry is removed whether or not
					// the file went away.
					boolean deleted = new File(toPath).delete();
					if(AudioCacheMap.this.deleteListener != null)
					{
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), toPath, deleted);
					}
				}
				return remove;
			}
		};
	}
	
	private static String nameOf(String fromUri)
	{
		String name = null;
		if(fromUri != null)
		{
			name = Uri.parse(fromUri).getLastPathSegment();
		}
		return name != null ? name : "";
	}
	
	private CacheItem find(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// The empty item is not stored, so querying an unknown URI neither adds an entry nor
		// triggers eviction.
		return item != null ? item : CacheItem.empty();
	}
	
	private CacheItem itemFor(String fromUri)
	{
		// Both get and put count as access, so any setter makes the URI most recently used, and a
		// new put can evict another item.
		CacheItem item = items.get(fromUri);
		if(item == null)
		{
			item = new CacheItem();
			item.name = nameOf(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}
	
	public final synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}
	
	public final synchronized CacheItem getItem(String fromUri)
	{
		return find(fromUri);
	}
	
	public final synchronized CacheItem.Status getStatus(String fromUri)
	{
		return find(fromUri).status;
	}
	
	public final synchronized String getName(String fromUri)
	{
		return find(fromUri).name;
	}
	
	public final synchronized String getFilePath(String fromUri)
	{
		return find(fromUri).filePath;
	}
	
	public final synchronized boolean isCached(String fromUri)
	{
		return find(fromUri).downloaded;
	}
	
	public final synchronized void setStatus(String fromUri, CacheItem.Status status)
	{
		itemFor(fromUri).status = status;
		// The listener fires on every call, even when the status is unchanged.
		if(statusListener != null)
		{
			statusListener.onStatusChanged(fromUri, status);
		}
	}
	
	public final synchronized void setProgress(String fromUri, int progress)
	{
		itemFor(fromUri).progress = progress;
	}
	
	public final synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status)
	{
		// Progress is written first, so a listener that reads the item from onStatusChanged
		// already sees the new progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}
	
	public final synchronized void setDownloaded(String fromUri, boolean downloaded)
	{
		itemFor(fromUri).downloaded = downloaded;
	}
	
	public final synchronized void setFileName(String fromUri, String filePath)
	{
		itemFor(fromUri).filePath = filePath;
	}
	
	/**
	 * A path in the directory that keeps the URI's last path segment and is no other item's file.
	 */
	public final synchronized String createFileName(String fromUri)
	{
		String name = nameOf(fromUri);
		if(name.length() == 0)
		{
			// A URI with no usable last segment still gets a file name.
			name = "audio";
		}
		String filePath = new File(directory, name).getPath();
		// Example: if another URI's item holds "song.mp3", the loop tries "1_song.mp3", then
		// "2_song.mp3", until one is free. The URI's own path never counts as taken, so asking
		// again for the same URI returns its current name. Files on disk that no item names are
		// not considered.
		for(int count = 1; isTaken(filePath, fromUri); ++count)
		{
			filePath = new File(directory, count + "_" + name).getPath();
		}
		return filePath;
	}
	
	private boolean isTaken(String filePath, String fromUri)
	{
		boolean taken = false;
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			// Iterates the entry set without get, so the check leaves the access order unchanged;
			// each candidate name scans every item.
			taken |= filePath.equals(entry.getValue().filePath) && !entry.getKey().equals(fromUri);
		}
		return taken;
	}
	
	public final synchronized String getDirectory()
	{
		return directory;
	}
	
	/**
	 * Copies the other map's items into this one; where both hold a URI, the other's item wins.
	 */
	public final synchronized void merge(AudioCacheMap other)
	{
		synchronized(other)
		{
			// putAll goes through put, so each added entry can evict and delete under the capacity
			// rule, and merged items become most recently used. The CacheItem objects are shared
			// rather than copied, so later setters on either map change both. The other map's
			// directory is not taken over.
			items.putAll(other.items);
		}
	}
	
	/**
	 * Writes the directory on the first line, then a line an item: URI, name, file path,
	 * downloaded flag and status, separated by tabs.
	 */
	final synchronized void write(OutputStream stream) throws IOException
	{
		Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		try
		{
			// The directory comes first so that read can restore it before any item line.
			writer.write(directory + "\n");
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// Lines follow access order, so reading them back with put keeps the recency
				// order. Progress is not stored, so reloaded items start at 0.
				writer.write(entry.getKey() + "\t" + item.name + "\t" + item.filePath + "\t" + item.downloaded + "\t" + item.status.name() + "\n");
			}
		}
		finally
		{
			writer.close();
		}
	}
	
	/**
	 * Reads what write wrote into this map; a line that is not an item is an IOException.
	 */
	final synchronized void read(InputStream stream) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		try
		{
			String line = reader.readLine();
			if(line == null)
			{
				throw new IOException("empty cache file");
			}
			// Items already in the map stay; the lines below are added on top and can evict them.
			directory = line;
			while((line = reader.readLine()) != null)
			{
				// The limit of -1 keeps trailing empty fields, so an item with an empty name or
				// path still splits into 5 fields.
				String[] fields = line.split("\t", -1);
				if(fields.length != 5)
				{
					throw new IOException("not a cache item: " + line);
				}
				CacheItem item = new CacheItem();
				item.name = fields[1];
				item.filePath = fields[2];
				// Any text other than "true" (ignoring case) reads as false.
				item.downloaded = Boolean.parseBoolean(fields[3]);
				// valueOf throws IllegalArgumentException for an unknown name, which the catch
				// below turns into an IOException.
				item.status = CacheItem.Status.valueOf(fields[4]);
				items.put(fields[0], item);
			}
		}
		catch(IllegalArgumentException exception)
		{
			throw new IOException(exception);
		}
		finally
		{
			// Closing the reader also closes the stream passed in.
			reader.close();
		}
	}
}
