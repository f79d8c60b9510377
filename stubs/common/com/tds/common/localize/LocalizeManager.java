package com.tds.common.localize;

import java.util.Locale;

/** Stand-in for the common library's language setting: the device's language. */
public class LocalizeManager {
    public static String getPreferredLanguageString() {
        return Locale.getDefault().toLanguageTag();
    }
}
