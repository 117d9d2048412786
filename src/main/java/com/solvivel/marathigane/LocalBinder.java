/*
 * Lets a client bound in the same process call the service directly; getService returns the
 * constructor's argument unchanged.
 */
package com.solvivel.marathigane;

import android.os.Binder;

/**
 * The binder a service returns from onBind to clients in the same process: it hands over the
 * service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;
	
	public LocalBinder(T service)
	{
		this.service = service;
	}
	
	public T getService()
	{
		return service;
	}
}
