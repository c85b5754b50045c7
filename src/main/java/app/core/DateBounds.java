package app.core;

/**
 * The months a calendar may show, starting at start.
 */
public final class DateBounds {
    public MonthInfo start;
}
