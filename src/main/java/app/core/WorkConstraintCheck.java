/*
 * One class covers several work constraints, chosen by kind. Kind 0 is charging, 1 is battery not
 * low, 2 and 3 are network states, and any other kind is storage not low. hasConstraint tells
 * whether a work item asks for this kind's constraint. isConstrained tells, from the tracker's
 * latest value, whether the constraint is currently unmet. The reason code is fixed at
 * construction.
 */
package app.core;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public final class WorkConstraintCheck extends ConstraintCheckBase {

	public final int kind;
	public final int reason;

	/**
	 * Kinds 0, 1 and anything above 4 get reason 6, kinds 2 and 3 get 7, and kind 4 gets 9.
	 */
	public WorkConstraintCheck(StateTracker tracker, int kind) {
		super(tracker);
		this.kind = kind;
		Intrinsics.checkNotNullParameter(tracker, "tracker");
		switch (kind) {
			case 2:
				this.reason = 7;
				return;
			case 3:
				this.reason = 7;
				return;
			case 4:
				this.reason = 9;
				return;
			default:
				this.reason = 6;
				return;
		}
	}

	@Override
	public final int getReason() {
		// Every branch returns the same field, so the result depends only on the constructor.
		switch (this.kind) {
			case 0:
				return this.reason;
			case 1:
				return this.reason;
			case 2:
				return this.reason;
			case 3:
				return this.reason;
			default:
				return this.reason;
		}
	}

	@Override
	public final boolean hasConstraint(WorkItem workItem) {
		switch (this.kind) {
			case 0:
				return workItem.constraints.requiresCharging;
			case 1:
				return workItem.constraints.requiresBatteryNotLow;
			case 2:
				return workItem.constraints.networkType == 2;
			case 3:
				int networkType = workItem.constraints.networkType;
				// Kind 3 also accepts network type 6, but only on API 30 or later.
				return networkType == 3 || (Build.VERSION.SDK_INT >= 30 && networkType == 6);
			default:
				return workItem.constraints.requiresStorageNotLow;
		}
	}

	@Override
	public final boolean isConstrained(Object obj) {
		switch (this.kind) {
			case 0:
				// Boolean trackers report whether the condition holds, so false means the
				// constraint is unmet.
				return !((Boolean) obj).booleanValue();
			case 1:
				return !((Boolean) obj).booleanValue();
			case 2:
				NetworkState state = (NetworkState) obj;
				Intrinsics.checkNotNullParameter(state, "value");
				// On API 26 and later the network must be both connected and validated; before
				// that, being connected is enough.
				return Build.VERSION.SDK_INT >= 26 ? (state.connected && state.validated) ? false : true : !state.connected;
			case 3:
				NetworkState state2 = (NetworkState) obj;
				Intrinsics.checkNotNullParameter(state2, "value");
				// Unmet when the network is disconnected or metered.
				return !state2.connected || state2.metered;
			default:
				return !((Boolean) obj).booleanValue();
		}
	}

	/**
	 * Battery form: always kind 1 with reason 5.
	 */
	public WorkConstraintCheck(BatteryTracker tracker) {
		super(tracker);
		this.kind = 1;
		this.reason = 5;
	}
}
