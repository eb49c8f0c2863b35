// Stand-in for the Umeng update SDK's UmengUpdateAgent (an outside store-style update service): it asks
// no server, so it never offers an update, on Wi-Fi or not.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
    }
}
