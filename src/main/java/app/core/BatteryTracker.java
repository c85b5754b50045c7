package app.core;

/**
 * Tracks whether the battery is low.
 */
public abstract class BatteryTracker extends StateTracker {
}
