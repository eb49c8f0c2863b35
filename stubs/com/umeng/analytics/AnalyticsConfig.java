// Stand-in for the Umeng analytics SDK's AnalyticsConfig (an outside analytics service): it keeps the
// setting and sends nothing.
package com.umeng.analytics;

public class AnalyticsConfig {
    private static boolean encrypt;

    public static void enableEncrypt(boolean enable) {
        encrypt = enable;
    }
}
