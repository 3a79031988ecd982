/*
 * A plain data holder: the package-visible fields are written directly by AudioCacheMap, and other
 * code reads them through the final getters.
 */
package com.allebex.palapa;

/**
 * One cached source URI: its name, the path of its file, whether that file is downloaded, and
 * the progress and status of its download.
 */
public class CacheItem
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	String name = "";
	String filePath = "";
	boolean downloaded;
	int progress;
	/**
	 * READY is also what empty() and queries for unknown URIs report.
	 */
	Status status = Status.READY;
	
	public static CacheItem empty()
	{
		return new CacheItem();
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final String getFilePath()
	{
		return filePath;
	}
	
	public final boolean isDownloaded()
	{
		return downloaded;
	}
	
	public final int getProgress()
	{
		return progress;
	}
	
	public final Status getStatus()
	{
		return status;
	}
}
