package net.rendavo.dourous.alialqarni;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the reference is weak so a bound screen never
 * keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		// get() gives null once the service is gone; callers must check it.
		serviceReference = new WeakReference<T>(service);
	}
}
