package com.allebex.palapa;

/**
 * Told of every status change of a cache item; path is the item's source URI.
 */
public interface StatusListener
{
	void onStatusChanged(String path, CacheItem.Status status);
}
