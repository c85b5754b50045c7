/*
 * Starts OneSignal push only after the user has consented to the configured push app id. The
 * configured id and the id the user accepted are stored in SharedPreferences under
 * "configured_push" and "accepted_push", and the SDK starts when the two match or when
 * acceptPushConsent is called. oneSignalAppId records the id the SDK was started with.
 * externalUserId is sent as the OneSignal login once both ids are known, whichever arrives first.
 */
package com.telbetor.play;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import java.util.Set;

import app.core.AppInitializer;
import app.core.PreferencesProvider;
import app.core.StartupTasks;
import app.core.UrlPolicy;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class AlcarApplication extends Application {
    /**
     * Created lazily, so the preferences are first read when onCreate calls getPreferences.
     */
    public final Lazy preferences = LazyKt.lazy(new PreferencesProvider(this, 0));

    public String oneSignalAppId;

    public int externalUserId;

    public String configuredPushId;

    private final SharedPreferences getPreferences() {
        return (SharedPreferences) preferences.getValue();
    }

    public final void setExternalUserId(int i) {
        // Zero, negative and repeated ids are ignored; before init the id is only stored, and
        // initOneSignal logs it in later.
        if (i > 0 && externalUserId != i) {
            externalUserId = i;
            if (oneSignalAppId != null) {
                try {
                    OneSignal.login(String.valueOf(i));
                } catch (Throwable th) {
                    // Login failures are caught and discarded so a push error cannot reach the
                    // caller.
                    ResultKt.createFailure(th);
                }
            }
        }
    }

    public final void setConfiguredPushId(String str) {
        if (!Intrinsics.areEqual(configuredPushId, str)) {
            String str2 = oneSignalAppId;
            // oneSignalAppId is never reassigned, so moving to a different id opts out and
            // withdraws consent for the id the SDK is running with.
            if (str2 != null && !str2.equals(str)) {
                OneSignal.getUser().getPushSubscription().optOut();
                OneSignal.setConsentGiven(false);
            }
            configuredPushId = str;
            SharedPreferences.Editor edit = getPreferences().edit();
            edit.putString("configured_push", str);
            edit.apply();
            // Init runs only if the user accepted this exact id earlier; e.g. with "A" configured
            // and accepted the SDK starts, but an acceptance of "A" does not carry over to "B".
            if (str != null && Intrinsics.areEqual(getPreferences().getString("accepted_push", null), str)) {
                initOneSignal(str);
            }
        }
    }

    public final boolean acceptPushConsent() {
        String str = configuredPushId;
        // Returns false when no id is configured or the SDK already runs with another id;
        // acceptance is stored only after init succeeds.
        if (str == null || !initOneSignal(str)) {
            return false;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("accepted_push", str);
        edit.apply();
        OneSignal.getUser().getPushSubscription().optIn();
        int i = externalUserId;
        if (i > 0) {
            try {
                OneSignal.login(String.valueOf(i));
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
        return true;
    }

    public final boolean initOneSignal(String str) {
        if (oneSignalAppId == null) {
            OneSignal.setConsentRequired(true);
            // Consent is given right after initWithContext below: OneSignal 5.1.20 throws when
            // consent is given before it has been initialised.
            OneSignal.initWithContext(this, str);
            oneSignalAppId = str;
        }
        // The SDK is initialised at most once; a later call with another id returns false and
        // leaves consent as it was.
        if (!Intrinsics.areEqual(oneSignalAppId, str)) {
            return false;
        }
        OneSignal.setConsentGiven(true);
        int i = externalUserId;
        if (i <= 0) {
            return true;
        }
        try {
            OneSignal.login(String.valueOf(i));
            return true;
        } catch (Throwable th) {
            ResultKt.createFailure(th);
            return true;
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Loads UrlPolicy before the rest of the startup runs.
        Set trustedSignatures = UrlPolicy.TRUSTED_SIGNATURES;
        WebView.setWebContentsDebuggingEnabled(false);
        AppInitializer.init(this);
        // configuredPushId is still null here, so the stored or default id always passes the
        // change check and starts OneSignal only if it was accepted before.
        setConfiguredPushId(getPreferences().getString("configured_push", "00000000-0000-0000-0000-000000000000"));
        StartupTasks.run(this);
    }
}
