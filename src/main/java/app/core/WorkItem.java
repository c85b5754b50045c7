package app.core;

/**
 * A unit of scheduled work with its constraints.
 */
public final class WorkItem {
	public final Constraints constraints = new Constraints();

	/** What the work needs from the device. */
	public static final class Constraints {
		public boolean requiresCharging;
		public boolean requiresBatteryNotLow;
		public boolean requiresStorageNotLow;
		public int networkType;
	}
}
