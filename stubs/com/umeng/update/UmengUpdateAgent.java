// Stand-in for the Umeng update SDK's UmengUpdateAgent (an outside store-style update service): it keeps
// the Wi-Fi setting and asks no server, so it never offers an update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private static boolean updateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
    }
}
