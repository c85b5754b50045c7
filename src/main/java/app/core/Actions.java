/*
 * Immutable value object bundling the user's name, a user agent string, the push-enabled flag and
 * five callbacks. Equality, hashing and printing cover all eight fields in constructor order. Two
 * instances built with different callback objects therefore compare unequal even when their data
 * fields match.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class Actions {
    /**
     * May be null: equals uses a null-aware comparison and hashCode counts null as 0.
     */
    public final String userName;
    public final String userAgent;
    public final boolean pushEnabled;
    /**
     * The four Function0 fields take no argument; onToggleBiometric is a Function1 and so receives
     * one argument when invoked.
     */
    public final Function0 onTogglePush;
    public final Function1 onToggleBiometric;
    public final Function0 onPinStatusWidget;
    public final Function0 onPinOnlineWidget;
    public final Function0 onClearCache;

    public Actions(String str, String str2, boolean z, Function0 actionCallback, Function1 toggleListener, Function0 actionCallback2, Function0 actionCallback3, Function0 actionCallback4) {
        this.userName = str;
        this.userAgent = str2;
        this.pushEnabled = z;
        this.onTogglePush = actionCallback;
        this.onToggleBiometric = toggleListener;
        this.onPinStatusWidget = actionCallback2;
        this.onPinOnlineWidget = actionCallback3;
        this.onClearCache = actionCallback4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Actions) {
                Actions actions = (Actions) obj;
                String str = actions.userName;
                if (Intrinsics.areEqual(this.userName, str)) {
                    String str2 = actions.userAgent;
                    // Unlike userName, userAgent and every callback are dereferenced directly, so
                    // they must be non-null for equals and hashCode to return normally.
                    if (this.userAgent.equals(str2) && this.pushEnabled == actions.pushEnabled && this.onTogglePush.equals(actions.onTogglePush) && this.onToggleBiometric.equals(actions.onToggleBiometric) && this.onPinStatusWidget.equals(actions.onPinStatusWidget) && this.onPinOnlineWidget.equals(actions.onPinOnlineWidget) && this.onClearCache.equals(actions.onClearCache)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String str = this.userName;
        // Multiply-by-31 chain over the fields in declaration order. For example, a null userName
        // and a userAgent hashing to 5 give combined = (0*31+5)*31 = 155; int overflow wraps
        // silently.
        int combined = ((str == null ? 0 : str.hashCode()) * 31 + this.userAgent.hashCode()) * 31;
        int i = (Boolean.hashCode(this.pushEnabled) + combined) * 31;
        int i1 = (this.onTogglePush.hashCode() + i) * 31;
        int i2 = (this.onToggleBiometric.hashCode() + i1) * 31;
        int i3 = (this.onPinStatusWidget.hashCode() + i2) * 31;
        int i4 = (this.onPinOnlineWidget.hashCode() + i3) * 31;
        return this.onClearCache.hashCode() + i4;
    }

    /**
     * Callbacks print through their own toString, so their part of the output depends on how each
     * function object renders itself.
     */
    @Override
    public final String toString() {
        String str = this.userName;
        String str2 = this.userAgent;
        boolean z = this.pushEnabled;
        Function0 actionCallback = this.onTogglePush;
        Function1 toggleListener = this.onToggleBiometric;
        Function0 actionCallback2 = this.onPinStatusWidget;
        Function0 actionCallback3 = this.onPinOnlineWidget;
        Function0 actionCallback4 = this.onClearCache;
        StringBuilder sb = new StringBuilder("Actions(userName=");
        sb.append(str);
        sb.append(", userAgent=");
        sb.append(str2);
        sb.append(", pushEnabled=");
        sb.append(z);
        sb.append(", onTogglePush=");
        sb.append(actionCallback);
        sb.append(", onToggleBiometric=");
        sb.append(toggleListener);
        sb.append(", onPinStatusWidget=");
        sb.append(actionCallback2);
        sb.append(", onPinOnlineWidget=");
        sb.append(actionCallback3);
        sb.append(", onClearCache=");
        sb.append(actionCallback4);
        sb.append(")");
        return sb.toString();
    }
}
