/*
 * Runs one of several MainActivity actions on demand, picked by the id given at construction:
 * permission requests, hiding the launch overlay, showing a progress spinner, building the
 * settings bottom sheet, picture-in-picture setup, and a revoked-access notice. Each run reads the
 * activity's lateinit views and fails with Kotlin's uninitialized-property exception if the one a
 * branch needs is unset. The settings branch wires one Actions object, one StateFlag and one
 * switch map into every listener and into a lifecycle-scoped coroutine, so they all share that
 * state while the sheet is open.
 */
package app.core;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetor.play.AlcarApplication;
import com.telbetor.play.MainActivity;
import com.telbetor.play.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

// Runs the MainActivity action selected by taskId.
public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run; ids 0 through 7 have their own case, and any other value falls to
     * default.
     */
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.taskId = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (taskId) {
            case 0: {
                // Skips all permission work once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ArrayList<String> permissions = new ArrayList<>();
                    if (Build.VERSION.SDK_INT >= 33) {
                        // A result of 0 is PERMISSION_GRANTED, so any other value means the
                        // permission is still missing and goes into the request list.
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                            permissions.add("android.permission.POST_NOTIFICATIONS");
                        }
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_IMAGES") != 0) {
                            permissions.add("android.permission.READ_MEDIA_IMAGES");
                        }
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_VIDEO") != 0) {
                            permissions.add("android.permission.READ_MEDIA_VIDEO");
                        }
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_AUDIO") != 0) {
                            permissions.add("android.permission.READ_MEDIA_AUDIO");
                        }
                    } else {
                        // Below API 33 only storage read access is checked, and push consent is
                        // accepted right away without a notification check.
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                        }
                        activity.getAlcarApp().acceptPushConsent();
                    }
                    // When anything is missing the launcher takes the whole list and the case
                    // ends, so the notification check below runs only when nothing had to be
                    // requested.
                    if (!permissions.isEmpty()) {
                        String[] permissionArray = permissions.toArray(new String[0]);
                        activity.notificationLauncher.launch(permissionArray);
                        break;
                    } else if (activity.areNotificationsOn()) {
                        activity.getAlcarApp().acceptPushConsent();
                    }
                }
                break;
            }
            case 1: {
                // 8 is View.GONE; the alpha is then put back to fully opaque on the hidden
                // overlay.
                View overlay = activity.launchOverlay;
                if (overlay != null) {
                    overlay.setVisibility(8);
                    View currentOverlay = activity.launchOverlay;
                    if (currentOverlay != null) {
                        currentOverlay.setAlpha(1.0f);
                        break;
                    } else {
                        // The Kotlin helper always throws, so the following throw null never runs;
                        // the same pairing closes every lateinit check in this class.
                        Intrinsics.throwUninitializedPropertyAccessException("launchOverlay");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("launchOverlay");
                    throw null;
                }
            }
            case 2: {
                // Cases 2 and 6 both call pushVaultMap and nothing else.
                activity.pushVaultMap();
                break;
            }
            case 3: {
                activity.startGoogleLogin();
                break;
            }
            case 4: {
                // Shows the progress bar as an indeterminate spinner; 0 is View.VISIBLE.
                ProgressBar progressBar = activity.progress;
                if (progressBar != null) {
                    progressBar.setIndeterminate(true);
                    View progressView = activity.progress;
                    if (progressView != null) {
                        progressView.setVisibility(0);
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("progress");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
            }
            // Builds and shows the settings bottom sheet; webView must already be set, because its
            // user agent goes into Actions.
            case 5: {
                final MainActivity mainActivity = activity;
                // Push counts as enabled only when the configured push id is the one the user accepted.
                boolean pushEnabled = false;
                if (mainActivity.areNotificationsOn()) {
                    AlcarApplication alcarApp = mainActivity.getAlcarApp();
                    String pushId = alcarApp.configuredPushId;
                    // Example: configured id "a" with stored "a" gives true; a stored null or a
                    // null configured id gives false.
                    pushEnabled = pushId != null && pushId.equals(((SharedPreferences) alcarApp.preferences.getValue()).getString("accepted_push", null));
                }
                String accountName = mainActivity.accountName;
                WebView webView = mainActivity.webView;
                if (webView != null) {
                    String userAgentString = webView.getSettings().getUserAgentString();
                    Intrinsics.checkNotNullExpressionValue(userAgentString, "getUserAgentString(...)");
                    // settingsActions carries the account name, user agent, push state and five
                    // activity callbacks, and is the one instance handed to every row, switch and
                    // the sync coroutine below.
                    final Actions settingsActions = new Actions(accountName, userAgentString, pushEnabled, new ActionCallback(mainActivity, 4), new ActivityAction(mainActivity, 0), new ActionCallback(mainActivity, 5), new ActionCallback(mainActivity, 6), new ActionCallback(mainActivity, 7));
                    final PreferenceStore preferenceStore = new PreferenceStore(mainActivity);
                    final BottomSheetDialog dialog = new BottomSheetDialog(mainActivity, R.style.Theme_AlcarBottomSheet);
                    // The sheet closes on back press or on a touch outside it.
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.getBehavior().addBottomSheetCallback(new DialogSheetCallback(dialog));
                    // 1 is Window.FEATURE_NO_TITLE, requested before setContentView so no title
                    // area is added.
                    dialog.getDelegate().requestWindowFeature(1);
                    TypedArray styledAttributes = dialog.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.enableEdgeToEdge});
                    // Edge-to-edge comes from the theme attribute, which BottomSheetDialog reads
                    // itself; it is false when the theme does not set it.
                    styledAttributes.recycle();
                    // Inflated with no parent; setContentView attaches it to the dialog later.
                    View sheetView = LayoutInflater.from(mainActivity).inflate(R.layout.sheet_native_settings, (ViewGroup) null, false);
                    ((TextView) sheetView.findViewById(R.id.tvSettingsAccount)).setText((accountName == null || StringsKt.isBlank(accountName)) ? "Orbit Hub · Entre na conta para sincronizar preferências" : "Conectado como " + accountName + " · Sincronizado com o site");
                    TextView pushPill = (TextView) sheetView.findViewById(R.id.tvPushPill);
                    TextView pushStatus = (TextView) sheetView.findViewById(R.id.tvPushStatus);
                    // The pill text and color and the status line all follow pushEnabled, so the
                    // sheet shows the same push state computed above.
                    if (pushEnabled) {
                        pushPill.setText("Ativadas");
                        pushPill.setTextColor(mainActivity.getColor(R.color.success_green));
                        pushStatus.setText("Alertas e confirmações de compra ativos neste celular");
                    } else {
                        pushPill.setText("Ativar");
                        pushPill.setTextColor(mainActivity.getColor(R.color.primary_soft));
                        pushStatus.setText("Toque para liberar notificações no sistema");
                    }
                    // The push row and the three buttons below share SettingsClickListener, told
                    // apart by the index 0 to 3; each also gets the dialog.
                    sheetView.findViewById(R.id.rowPushNotifications).setOnClickListener(new SettingsClickListener(dialog, settingsActions, 0));
                    // Maps each preference key to its switch; the same map goes to the sync
                    // coroutine so it can reach each switch by key.
                    final Map switches = MapUtils.mapOf(new ObjectPair("messages", sheetView.findViewById(R.id.swPrefMessages)), new ObjectPair("mentions", sheetView.findViewById(R.id.swPrefMentions)), new ObjectPair("friends", sheetView.findViewById(R.id.swPrefFriends)), new ObjectPair("trophies", sheetView.findViewById(R.id.swPrefTrophies)), new ObjectPair("purchases", sheetView.findViewById(R.id.swPrefPurchases)), new ObjectPair("catalog", sheetView.findViewById(R.id.swPrefCatalog)));
                    // One flag, set true before any listener exists, is shared by all six switch
                    // listeners and the sync coroutine.
                    final StateFlag stateFlag = new StateFlag();
                    stateFlag.value = true;
                    for (Map.Entry entry : (Set<Map.Entry>) switches.entrySet()) {
                        // Each listener captures its own key, so a toggle reports which preference
                        // changed.
                        final String key = (String) entry.getKey();
                        ((MaterialSwitch) entry.getValue()).setOnCheckedChangeListener(new PreferenceSwitchListener(stateFlag, mainActivity, mainActivity, settingsActions, key));
                    }
                    MaterialSwitch materialSwitch = (MaterialSwitch) sheetView.findViewById(R.id.swBiometricLock);
                    // Restoring the stored value before attaching the listener keeps setChecked
                    // from firing BiometricSwitchListener; a missing key reads as false.
                    materialSwitch.setChecked(preferenceStore.getPreferences().getBoolean("biometric_lock", false));
                    materialSwitch.setOnCheckedChangeListener(new BiometricSwitchListener(settingsActions, materialSwitch));
                    sheetView.findViewById(R.id.btnPinStatusWidget).setOnClickListener(new SettingsClickListener(dialog, settingsActions, 1));
                    sheetView.findViewById(R.id.btnPinOnlineWidget).setOnClickListener(new SettingsClickListener(dialog, settingsActions, 2));
                    sheetView.findViewById(R.id.btnClearCache).setOnClickListener(new SettingsClickListener(dialog, settingsActions, 3));
                    ((TextView) sheetView.findViewById(R.id.tvSettingsVersion)).setText("Orbit Hub v5.1.0 (Build 14)");
                    dialog.setContentView(sheetView);
                    // The behavior is created lazily by getBehavior and must exist before setState.
                    // 3 is BottomSheetBehavior.STATE_EXPANDED, so the sheet opens fully expanded.
                    dialog.getBehavior().setState(3);
                    dialog.show();
                    // The sync starts once the sheet shows: its results apply only while the sheet
                    // is showing, and a load that ends before withContext suspends resumes at once.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NotificationSwitchSync(mainActivity, settingsActions, dialog, stateFlag, switches));
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            }
            case 6: {
                activity.pushVaultMap();
                break;
            }
            case 7: {
                // Picture-in-picture parameters are set only on API 31 and above, and only when
                // the device reports the picture-in-picture feature.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (activity.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
                        activity.setPictureInPictureParams(activity.buildPipParams());
                    }
                } else {
                    activity.getClass();
                }
                break;
            }
            // Every other taskId shows the revoked-access message and opens the login page;
            // root must already be set.
            default: {
                View root = activity.root;
                if (root != null) {
                    // 0 is Snackbar.LENGTH_LONG; the message is shown on root and the login page
                    // is opened after it.
                    Snackbar.make(root, "Acesso deste dispositivo foi revogado pelo administrador.", 0).show();
                    activity.openInWebView("https://orbit-hub.example/wp-login.php");
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("root");
                    throw null;
                }
            }
        }
    }
}
