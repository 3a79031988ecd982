/*
 * Has a single method, so a lambda can implement it.
 */
package com.allebex.palapa;

/**
 * Told of every status change of a cache item, keyed by its source URI.
 */
public interface StatusListener
{
	void onStatusChanged(String fromUri, CacheItem.Status status);
}
