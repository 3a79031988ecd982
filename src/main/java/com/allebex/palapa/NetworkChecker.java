/*
 * Walks the interfaces and stops at the first one that is up and not loopback; a SocketException,
 * or no interfaces at all, yields false.
 */
package com.allebex.palapa;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Needs no Context: the device is online when a network interface other than loopback is up.
 */
public final class NetworkChecker
{
	public static boolean isOnline()
	{
		boolean online = false;
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when the machine has no interfaces.
			while(interfaces != null && interfaces.hasMoreElements() && !online)
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				online = networkInterface.isUp() && !networkInterface.isLoopback();
			}
		}
		catch(SocketException exception)
		{
		}
		return online;
	}
}
