/*
 * Formats a whole number with comma thousands separators in US style, whatever the device locale.
 */
package com.drariren.iranhdm.Tools;

import java.util.Locale;

public class TypefaceUtil {
    /** 1234567 gives "1,234,567". */
    public static String addCommasToNumericString(long value) {
        return String.format(Locale.US, "%,d", value);
    }
}
