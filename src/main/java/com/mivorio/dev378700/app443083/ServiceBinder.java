package com.mivorio.dev378700.app443083;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service hands to its clients: it gives them the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {
	private final S service;

	public ServiceBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
