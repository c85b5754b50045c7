/*
 * Static pass-throughs to Notification.CallStyle's factory methods and setters, so a call-style
 * notification can be built through one class. Each setter returns the style it was given, so
 * calls can be chained. Notification.CallStyle was added in API 31, so these methods cannot run on
 * older devices.
 */
package app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.graphics.drawable.Icon;

public abstract class CallStyleFactory {
	/**
	 * The platform factory takes the decline intent first and the answer intent second;
	 * forScreeningCall takes the hang-up intent first.
	 */
	public static Notification.CallStyle forIncomingCall(Person person, PendingIntent pendingIntent, PendingIntent pendingIntent2) {
		return Notification.CallStyle.forIncomingCall(person, pendingIntent, pendingIntent2);
	}

	public static Notification.CallStyle forOngoingCall(Person person, PendingIntent pendingIntent) {
		return Notification.CallStyle.forOngoingCall(person, pendingIntent);
	}

	public static Notification.CallStyle forScreeningCall(Person person, PendingIntent pendingIntent, PendingIntent pendingIntent2) {
		return Notification.CallStyle.forScreeningCall(person, pendingIntent, pendingIntent2);
	}

	/**
	 * The colour is passed as an int; the system treats it as a hint.
	 */
	public static Notification.CallStyle setAnswerButtonColorHint(Notification.CallStyle callStyle, int i) {
		return callStyle.setAnswerButtonColorHint(i);
	}

	public static Notification.CallStyle setDeclineButtonColorHint(Notification.CallStyle callStyle, int i) {
		return callStyle.setDeclineButtonColorHint(i);
	}

	public static Notification.CallStyle setIsVideo(Notification.CallStyle callStyle, boolean z) {
		return callStyle.setIsVideo(z);
	}

	public static Notification.CallStyle setVerificationIcon(Notification.CallStyle callStyle, Icon icon) {
		return callStyle.setVerificationIcon(icon);
	}

	public static Notification.CallStyle setVerificationText(Notification.CallStyle callStyle, CharSequence charSequence) {
		return callStyle.setVerificationText(charSequence);
	}
}
