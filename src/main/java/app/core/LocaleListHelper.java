/*
 * Parses a comma-separated string of language tags into a LocaleList.
 */
package app.core;

import android.os.LocaleList;

public abstract class LocaleListHelper {
    public static LocaleList parseLocaleList(String str) {
        return LocaleList.forLanguageTags(str);
    }
}
