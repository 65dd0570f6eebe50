/*
 * Wraps a service instance in a Binder, so a client bound in the same process can cast it back and
 * call the service directly.
 */
package com.Briderix.music;

import android.os.Binder;

/**
 * Hands a local service to the components that bind to it.
 */
final class ServiceBinder<T> extends Binder {
	
	private final T service;
	
	ServiceBinder(final T service) {
		this.service = service;
	}
	
	T getService() {
		return service;
	}
	
}
