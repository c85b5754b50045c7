/*
 * Static helper returning a Configuration's layout direction.
 */
package app.core;

import android.content.res.Configuration;

public abstract class ConfigUtil {

	public static int getLayoutDirection(Configuration configuration) {
		return configuration.getLayoutDirection();
	}
}
