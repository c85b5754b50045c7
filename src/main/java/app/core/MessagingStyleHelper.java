/*
 * Static pass-through to addHistoricMessage, which returns the style itself so calls can chain.
 */
package app.core;

import android.app.Notification;

public abstract class MessagingStyleHelper {
    public static Notification.MessagingStyle addHistoricMessage(Notification.MessagingStyle messagingStyle, Notification.MessagingStyle.Message message) {
        return messagingStyle.addHistoricMessage(message);
    }
}
