/*
 * Swaps the page for a full-screen view that the WebView hands over. onShowCustomView fills the
 * given layout with that view and hides the content view, and onHideCustomView undoes both and
 * then tells the WebView through its callback. Both report the switch to an optional listener, so
 * the host can react to it. onBackPressed sends the back key through the same exit, and reports
 * whether it used the key.
 */
package net.dorteria;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

// 网页客户端: 全屏视频显示在 fullscreenLayout 中, 网页视图 contentView 隐藏
public class ProgressWebChromeClient extends WebChromeClient {
    public interface FullscreenListener {
        void onFullscreenChanged(boolean active);
    }

    private final View contentView;
    private final ViewGroup fullscreenLayout;
    /**
     * Non-null exactly while a custom view is shown, so onHideCustomView and onBackPressed treat
     * it as the full-screen flag.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;

    public ProgressWebChromeClient(View contentView, ViewGroup fullscreenLayout) {
        this.contentView = contentView;
        this.fullscreenLayout = fullscreenLayout;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        fullscreenLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setVisibility(View.GONE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // A second hide, or a hide without a show, does nothing, so customViewCallback is never
        // used after it has been cleared.
        if (customView == null) {
            return;
        }
        fullscreenLayout.removeView(customView);
        customView = null;
        contentView.setVisibility(View.VISIBLE);
        // The WebView hears that its view is gone only after the layout and page visibility are
        // restored.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    // 返回是否退出了全屏
    public boolean onBackPressed() {
        if (customView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }

    // 旧版网页视图选择文件时调用; 默认不选择文件
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }
}
