/*
 * A WebView subclass that only passes the context to WebView.
 */
package net.dorteria;

import android.content.Context;
import android.webkit.WebView;

// 应用的网页视图
public class AppWebView extends WebView {
    public AppWebView(Context context) {
        super(context);
    }
}
