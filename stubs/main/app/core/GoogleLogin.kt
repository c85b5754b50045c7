// Stand-in for Google sign-in, which is a sign-in service and is not rebuilt here. It only keeps
// the state of the native login hand-off (the saved web login that the hand-off clears).
package app.core

import android.app.Activity
import android.content.SharedPreferences

class GoogleLogin(activity: Activity) {
    val state: SharedPreferences = loginState(activity)
}
