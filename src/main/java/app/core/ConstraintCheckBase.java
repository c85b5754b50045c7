package app.core;

/**
 * A check of one work constraint against the state its tracker reports.
 */
public abstract class ConstraintCheckBase {
	public final StateTracker tracker;

	public ConstraintCheckBase(StateTracker tracker) {
		this.tracker = tracker;
	}

	public abstract int getReason();

	public abstract boolean hasConstraint(WorkItem workItem);

	public abstract boolean isConstrained(Object obj);
}
