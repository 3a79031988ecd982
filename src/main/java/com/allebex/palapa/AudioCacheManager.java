/*
 * Declares a single download request that answers with a boolean.
 */
package com.allebex.palapa;

/**
 * What a client can ask of the audio cache.
 */
public interface AudioCacheManager
{
	boolean download(String fromUri);
}
