/*
 * Base for factories that build a Connection from ConnectionData. It keeps a provider ID, a
 * ServiceProvider and an ApiAdapter for subclasses, and replaces a null adapter with the shared
 * no-op NullApiAdapter.
 */
package org.springframework.social.connect;

import org.springframework.social.ServiceProvider;

public abstract class ConnectionFactory<A> {

	private final String providerId;

	private final ServiceProvider<A> serviceProvider;

	private final ApiAdapter<A> apiAdapter;

	public ConnectionFactory(String providerId, ServiceProvider<A> serviceProvider, ApiAdapter<A> apiAdapter) {
		this.providerId = providerId;
		this.serviceProvider = serviceProvider;
		// After this step the adapter field is never null, so subclasses can call getApiAdapter
		// without checks.
		this.apiAdapter = nullSafeApiAdapter(apiAdapter);
	}

	public abstract Connection<A> createConnection(ConnectionData data);

	public String getProviderId() {
		return providerId;
	}

	protected ServiceProvider<A> getServiceProvider() {
		return serviceProvider;
	}

	protected ApiAdapter<A> getApiAdapter() {
		return apiAdapter;
	}
	
	private ApiAdapter<A> nullSafeApiAdapter(ApiAdapter<A> apiAdapter) {
		// The cast is unchecked; it holds because the no-op adapter ignores its api argument.
		return apiAdapter == null ? (ApiAdapter<A>) NullApiAdapter.INSTANCE : apiAdapter;
	}
	
}
