// Stand-in for the Umeng push SDK's UmengRegistrar (an outside push-message service): the device never
// registers here, so it has no registration id.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    public static String getRegistrationId(Context context) {
        return null;
    }
}
