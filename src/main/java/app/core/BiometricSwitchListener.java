/*
 * Passes a MaterialSwitch's checked-state change on to the onToggleBiometric callback of Actions.
 */
package app.core;

import android.widget.CompoundButton;

import com.google.android.material.materialswitch.MaterialSwitch;

/** Hands the biometric-lock switch's new value to the settings actions. */
public final class BiometricSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final Actions actions;
    public final MaterialSwitch materialSwitch;

    public BiometricSwitchListener(Actions actions, MaterialSwitch materialSwitch) {
        this.actions = actions;
        this.materialSwitch = materialSwitch;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // This runs on every change, including a setChecked call from code, not only on taps; the
        // stored switch is not read here.
        actions.onToggleBiometric.invoke(isChecked);
    }
}
