package app.core;

/**
 * Network state a tracker reports: connected, validated and metered.
 */
public final class NetworkState {
	public boolean connected;
	public boolean validated;
	public boolean metered;
}
