/*
 * Generic, so each bound client gets its service's own type without a cast.
 */
package com.allebex.palapa;

import android.os.Binder;

/**
 * Returned by onBind; hands the service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;
	
	public ServiceBinder(T service)
	{
		this.service = service;
	}
	
	public final T getService()
	{
		return service;
	}
}
